/*
 * Sets up the application: installs MultiDex and initialises Flurry with the key from KeyProvider.
 * It also keeps one Google Analytics Tracker per TrackerName, created lazily on first request and
 * cached. APP_TRACKER and any unmatched value use the R.xml.analytics configuration. The other
 * names each use their own string tracker id.
 */
package com.beldario.appid1012;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.beldario.appid1012.config.KeyProvider;

import java.util.HashMap;

//for GoogleAnalytics stuff
public class MyApplication extends Application {

    /**
     * Cache of created trackers, so repeated getTracker calls for the same name return the same
     * instance.
     */
    HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();

    /**
     * Synchronized, so two threads asking for the same name at once cannot both create and store a
     * tracker. The first caller creates and caches it; later callers get the cached one.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!trackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker tracker;
            if (trackerId == TrackerName.APP_TRACKER)
                tracker = analytics.newTracker(R.xml.analytics);
            else if (trackerId == TrackerName.INVITATION_TRACKER)
                tracker = analytics.newTracker("UA-00000000-4");
            else if (trackerId == TrackerName.ANALYTICS_FOR_REMINDERS)
                tracker = analytics.newTracker("UA-00000000-5");
            else if (trackerId == TrackerName.ANALYTICS_FOR_REMINDERS_CITY_GUIDES)
                tracker = analytics.newTracker("UA-00000000-10");
            else if (trackerId == TrackerName.ANALYTICS_FOR_SEPARATE_GUIDE)
                tracker = analytics.newTracker("UA-00000000-11");
            else if (trackerId == TrackerName.ANALYTICS_FOR_GUIDE)
                tracker = analytics.newTracker("UA-00000000-3");
            else if (trackerId == TrackerName.ANALYTICS_FOR_EASYMAP)
                tracker = analytics.newTracker("UA-00000000-2");
            else
                tracker = analytics.newTracker(R.xml.analytics);
            trackers.put(trackerId, tracker);
            Log.d(MyApplication.class.getSimpleName(), "t = " + tracker);
        }
        Log.d(MyApplication.class.getSimpleName(), "trackerId = " + trackerId);
        return trackers.get(trackerId);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed in attachBaseContext, before onCreate, so classes in secondary dex files can
        // be loaded during start-up.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // app key on flurry
        FlurryAgent.init(this, new KeyProvider().getKey());

        // Loads the AsyncTask class on the main thread during application start, so its static
        // initialisation runs there. Any failure is ignored.
        try {
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
            // ignored
        }
    }
}
