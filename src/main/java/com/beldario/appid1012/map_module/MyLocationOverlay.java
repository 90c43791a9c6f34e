/*
 * Keeps one circle and one marker in step with the newest fix and paints them as a map layer.
 * enableMyLocation registers this listener and seeds the layer with the newest last known fix
 * through onLocationChanged, which moves both shapes, sets the radius and may recentre the map.
 * draw paints nothing unless a fix exists and listening is on. The fields are shared between the
 * location callbacks and the map's drawing, so every access holds the object's lock.
 */
package com.beldario.appid1012.map_module;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.util.List;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Circle;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.model.MapViewPosition;

/**
 * Offline map layer that shows the user's position: the given bitmap at the last fix, inside a
 * translucent circle as large as the fix's accuracy. Fixes come from the enabled GPS and network
 * providers between enableMyLocation and disableMyLocation; the last known position is shown at
 * once. With snap-to-location on, every fix recentres the map; centerAtFirstFix recentres once.
 */
public class MyLocationOverlay extends Layer implements LocationListener {

    final String LOG_TAG = "MyLocationOverlay";
    private static final GraphicFactory GRAPHIC_FACTORY = AndroidGraphicFactory.INSTANCE;
    /**
     * Circle radius in metres for a fix without accuracy.
     */
    private static final float DEFAULT_RADIUS = 40;

    /**
     * Both shapes start with no position and radius 0 and get a position only in
     * onLocationChanged, which is why draw waits for lastLocation.
     */
    private final Circle circle;
    private final Marker marker;
    private final LocationManager locationManager;
    private final MapViewPosition mapViewPosition;
    private Location lastLocation;
    /**
     * True only after enableMyLocation registered at least one provider; it gates both draw and
     * the removeUpdates in disableMyLocation.
     */
    private boolean myLocationEnabled = false;
    private boolean snapToLocationEnabled = false;
    /**
     * One-shot flag: set from centerAtFirstFix and cleared by the first fix that recentres the
     * map.
     */
    private boolean centerAtNextFix = false;

    public MyLocationOverlay(Context context, MapViewPosition mapViewPosition, Bitmap bitmap) {
        super();
        this.mapViewPosition = mapViewPosition;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.marker = new Marker(null, bitmap, 0, 0);
        this.circle = new Circle(null, 0, getDefaultCircleFill(), getDefaultCircleStroke());
    }

    private static Paint getDefaultCircleFill() {
        Paint paint = GRAPHIC_FACTORY.createPaint();
        // The arguments are alpha, red, green, blue: opaque blue scaled to alpha 48 of 255, so the
        // map shows through the accuracy area.
        paint.setColor(GRAPHIC_FACTORY.createColor(48, 0, 0, 255));
        paint.setStyle(Style.FILL);
        return paint;
    }

    private static Paint getDefaultCircleStroke() {
        Paint paint = GRAPHIC_FACTORY.createPaint();
        // The outline is the same blue at alpha 160, stronger than the fill, with width 2.
        paint.setColor(GRAPHIC_FACTORY.createColor(160, 0, 0, 255));
        paint.setStrokeWidth(2);
        paint.setStyle(Style.STROKE);
        return paint;
    }

    @Override
    public synchronized void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
        // Before the first fix the shapes have no position; after disableMyLocation the last fix
        // is kept but hidden.
        if (!myLocationEnabled || lastLocation == null) {
            return;
        }
        circle.draw(boundingBox, zoomLevel, canvas, topLeftPoint);
        marker.draw(boundingBox, zoomLevel, canvas, topLeftPoint);
    }

    /**
     * The circle and the marker draw with the layer's display model, which the map sets when the
     * layer is added.
     */
    @Override
    public synchronized void setDisplayModel(DisplayModel displayModel) {
        super.setDisplayModel(displayModel);
        circle.setDisplayModel(displayModel);
        marker.setDisplayModel(displayModel);
    }

    /**
     * Starts listening to the enabled GPS and network providers. Returns false, listening to
     * nothing, when neither is enabled or the location permission is missing.
     */
    public synchronized boolean enableMyLocation(boolean centerAtFirstFix) {
        // Drops any earlier registration first, so enabling twice never leaves this listener
        // registered twice, and myLocationEnabled reflects only this call.
        disableMyLocation();

        boolean result = false;
        Location lastKnown = null;
        try {
            List<String> providers = locationManager.getProviders(true);
            for (String provider : providers) {
                if (LocationManager.GPS_PROVIDER.equals(provider) || LocationManager.NETWORK_PROVIDER.equals(provider)) {
                    // Interval 0 and distance 0 ask for every fix the provider produces, delivered
                    // on the main looper, so the callbacks run on the UI thread.
                    locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
                    result = true;
                    // Keeps the newest last known fix by fix time across the registered providers;
                    // e.g. a GPS fix at time 1000 and a network fix at 2000 leave the network one.
                    Location location = locationManager.getLastKnownLocation(provider);
                    if (location != null && (lastKnown == null || location.getTime() > lastKnown.getTime())) {
                        lastKnown = location;
                    }
                }
            }
        } catch (SecurityException e) {
            Log.d(LOG_TAG, "no location permission");
            // The permission failure can come after one provider was already registered, so the
            // whole registration is undone and the method reports false.
            locationManager.removeUpdates(this);
            result = false;
        }

        myLocationEnabled = result;
        if (result) {
            centerAtNextFix = centerAtFirstFix;
            // The seed fix takes the same path as a live fix, so with centerAtFirstFix it already
            // recentres the map and clears the flag.
            if (lastKnown != null) {
                onLocationChanged(lastKnown);
            }
        }
        return result;
    }

    public synchronized void disableMyLocation() {
        // Only an enabled overlay unregisters and redraws, so a repeated call does nothing.
        if (myLocationEnabled) {
            myLocationEnabled = false;
            locationManager.removeUpdates(this);
            requestRedraw();
        }
    }

    public synchronized Location getLastLocation() {
        return lastLocation;
    }

    public synchronized void setSnapToLocationEnabled(boolean snapToLocationEnabled) {
        this.snapToLocationEnabled = snapToLocationEnabled;
    }

    @Override
    public void onLocationChanged(Location location) {
        // The lock covers the fields that draw reads; requestRedraw below runs after the lock is
        // released.
        synchronized (this) {
            lastLocation = location;

            LatLong latLong = new LatLong(location.getLatitude(), location.getLongitude());
            marker.setLatLong(latLong);
            circle.setLatLong(latLong);
            // getAccuracy gives 0 for a fix without accuracy, which would draw no circle, so
            // DEFAULT_RADIUS is used instead; e.g. accuracy 15 gives a 15 m circle.
            if (location.getAccuracy() != 0) {
                circle.setRadius(location.getAccuracy());
            } else {
                circle.setRadius(DEFAULT_RADIUS);
            }

            // With snap-to-location every fix recentres; without it only the first fix after
            // enableMyLocation(true) does, because the flag is cleared here.
            if (centerAtNextFix || snapToLocationEnabled) {
                centerAtNextFix = false;
                mapViewPosition.setCenter(latLong);
            }
        }
        requestRedraw();
    }

    @Override
    public void onDestroy() {
        // Releases the resources held by the two shapes.
        circle.onDestroy();
        marker.onDestroy();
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
