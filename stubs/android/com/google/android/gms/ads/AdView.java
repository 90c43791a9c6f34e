/*
 * Stand-in for the Google Mobile Ads AdView, which can't be had here: an empty view; the ad network
 * never fills, so loadAd only logs that no ad came and nothing is ever shown.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private static final String LOG_TAG = "Ads(stand-in)";

    private String adUnitId;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        Log.i(LOG_TAG, "banner " + adUnitId + ": no fill");
    }
}
