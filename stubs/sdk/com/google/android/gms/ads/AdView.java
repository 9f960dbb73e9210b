/*
 * Stand-in for AdMob's banner, which no registry serves: a plain grey strip with the word "Ad".
 * Every load succeeds, reported through the main looper; no ad is fetched.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    private AdListener listener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /** Drops the listener, so a load that is still on its way reports to no one. */
    public void destroy() {
        listener = null;
    }

    /**
     * Succeeds with no ad size or unit ID, which AdMob's loadAd requires, throwing
     * IllegalStateException when either is unset.
     */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }
        });
    }
}
