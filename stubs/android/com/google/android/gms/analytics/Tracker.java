/*
 * Stand-in for the Google Analytics Tracker, which can't be had here: send() logs each hit and
 * keeps it, with the tracker's id under "tracker", in one list of all trackers' hits that a test
 * can read (getSentHits). Nothing is sent anywhere.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private static final String LOG_TAG = "Analytics(stand-in)";
    private static final List<Map<String, String>> SENT_HITS = new ArrayList<Map<String, String>>();

    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        hit.put("tracker", trackingId);
        synchronized (SENT_HITS) {
            SENT_HITS.add(hit);
        }
        Log.i(LOG_TAG, "hit " + hit);
    }

    public static List<Map<String, String>> getSentHits() {
        synchronized (SENT_HITS) {
            return new ArrayList<Map<String, String>>(SENT_HITS);
        }
    }
}
