/*
 * Stand-in for the Google Analytics Tracker, which can't be had here: send() logs each hit, with
 * the tracker's id under "tracker". Nothing is sent anywhere.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private static final String LOG_TAG = "Analytics(stand-in)";

    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        hit.put("tracker", trackingId);
        Log.i(LOG_TAG, "hit " + hit);
    }
}
