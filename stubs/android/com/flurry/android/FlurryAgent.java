/*
 * Stand-in for the Flurry analytics agent, which can't be had here: logs sessions, events and
 * errors with android.util.Log; nothing is sent anywhere.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static final String LOG_TAG = "Flurry(stand-in)";

    private FlurryAgent() {
    }

    public static void init(Context context, String apiKey) {
        Log.i(LOG_TAG, "init");
    }

    public static void onStartSession(Context context) {
        Log.i(LOG_TAG, "session start " + context.getClass().getSimpleName());
    }

    public static void onEndSession(Context context) {
        Log.i(LOG_TAG, "session end " + context.getClass().getSimpleName());
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.i(LOG_TAG, "event " + eventId + " " + parameters);
    }

    public static void onError(String errorId, String message, Throwable exception) {
        Log.w(LOG_TAG, "error " + errorId + ": " + message, exception);
    }
}
