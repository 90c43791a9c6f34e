package com.beldario.appid1012.map_module;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.util.List;

/**
 * Gives the user's position to the map screens, the search screens and the contact page. It is
 * backed by the system LocationManager: getLocation returns the newest fix received while periodic
 * updates run, or else the freshest last known position of any enabled provider, or null when
 * there is none or the location permission is missing.
 */
public class MyLocationManager implements LocationListener {

    final String LOG_TAG = "MyLocationManager";
    /**
     * Minimum time (ms) and distance (m) between two updates while periodic updates run.
     */
    private static final long UPDATE_INTERVAL = 10000;
    private static final float UPDATE_DISTANCE = 10;

    private LocationManager locationManager;
    private Location currentLocation;
    /**
     * Name of the caller, only used in the log; may be null.
     */
    private String tag;

    public MyLocationManager(Context context, String tag) {
        this.tag = tag;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Location getLocation() {
        Location lastKnown = getLastKnownLocation();
        // A last known position newer than the last update (or the only one there is) wins.
        if (currentLocation == null || (lastKnown != null && lastKnown.getTime() > currentLocation.getTime())) {
            currentLocation = lastKnown;
        }
        Log.d(LOG_TAG, tag + ": location = " + currentLocation);
        return currentLocation;
    }

    private Location getLastKnownLocation() {
        Location best = null;
        try {
            List<String> providers = locationManager.getProviders(true);
            for (String provider : providers) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            Log.d(LOG_TAG, tag + ": no location permission");
        }
        return best;
    }

    public void startPeriodicUpdates() {
        try {
            List<String> providers = locationManager.getProviders(true);
            for (String provider : providers) {
                if (LocationManager.GPS_PROVIDER.equals(provider) || LocationManager.NETWORK_PROVIDER.equals(provider)) {
                    locationManager.requestLocationUpdates(provider, UPDATE_INTERVAL, UPDATE_DISTANCE, this, Looper.getMainLooper());
                }
            }
        } catch (SecurityException e) {
            Log.d(LOG_TAG, tag + ": no location permission");
        }
    }

    public void stopPeriodicUpdates() {
        locationManager.removeUpdates(this);
    }

    public void disconnectClient() {
        stopPeriodicUpdates();
    }

    @Override
    public void onLocationChanged(Location location) {
        currentLocation = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
