/*
 * Stand-in for AdMob's interstitial, which no registry serves. A load succeeds through the main
 * looper; show() only logs that it showed and reports the ad as closed.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd {

    private AdListener listener;
    private String adUnitId;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Logs and calls onAdClosed even when nothing is loaded, where AdMob's show does nothing.
     */
    public void show() {
        Log.i("InterstitialAd", "showed " + adUnitId);
        loaded = false;
        if (listener != null) {
            listener.onAdClosed();
        }
    }
}
