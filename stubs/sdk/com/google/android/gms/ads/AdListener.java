package com.google.android.gms.ads;

/**
 * Stand-in for AdMob's ad listener, which no registry serves. Each report does nothing unless
 * overridden.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
