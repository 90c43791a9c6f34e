/*
 * Stand-in for the Google Mobile Ads InterstitialAd, which can't be had here: the ad network never
 * fills, so loadAd reports onAdFailedToLoad(ERROR_CODE_NO_FILL) to the listener later on the main
 * thread, isLoaded() is always false and show() shows nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class InterstitialAd {

    private static final String LOG_TAG = "Ads(stand-in)";

    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        Log.i(LOG_TAG, "interstitial " + adUnitId + ": no fill");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
        Log.i(LOG_TAG, "interstitial " + adUnitId + ": nothing to show");
    }
}
