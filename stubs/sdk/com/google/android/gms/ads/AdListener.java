/*
 * Stand-in for AdMob's ad listener, which no registry serves. Each report does nothing unless
 * overridden.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
