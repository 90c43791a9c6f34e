/*
 * Stand-in for the Google Mobile Ads AdListener, which can't be had here: the stand-in ads only
 * ever call onAdFailedToLoad.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
