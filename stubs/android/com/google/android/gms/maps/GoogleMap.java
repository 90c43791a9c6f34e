/*
 * Stand-in for the Google Maps GoogleMap, which can't be had here. It holds the markers, the camera
 * and the listeners the app sets, and calls those listeners as the real map would: camera moves,
 * and taps, long presses and drags on its MapView. It loads no tiles and draws no map (it logs the
 * map type and traffic asked for); "my location" is the location service's last known fix.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Gestures from the MapView arrive through clickMarker, clickMap, longClickMap, pan and panEnded,
 * and the camera target is kept at the middle of the view. screenX, screenY and fromScreen convert
 * between coordinates and view pixels for those calls, for the view's drawing and for Projection.
 * While a drag lasts, pan moves the camera without telling the listener; panEnded then reports the
 * final position once.
 */
public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    private static final String LOG_TAG = "GoogleMap(stand-in)";

    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    final List<Marker> markers = new ArrayList<Marker>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2);
    private boolean myLocationEnabled;

    /**
     * This listener is stored but never called in this stub, since no my-location button is drawn.
     */
    private OnMyLocationButtonClickListener myLocationButtonClickListener;
    private OnMapLongClickListener mapLongClickListener;
    private OnMyLocationChangeListener myLocationChangeListener;
    private OnCameraChangeListener cameraChangeListener;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * The real map throws SecurityException here without location permission and keeps calling the
     * change listener as new fixes arrive. Here a missing permission is caught in getMyLocation
     * and only means no location, and the listener is told at most once, for the last known fix.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        final Location location = getMyLocation();
        if (location != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (myLocationChangeListener != null) {
                        myLocationChangeListener.onMyLocationChange(location);
                    }
                }
            });
        }
    }

    public Location getMyLocation() {
        if (!myLocationEnabled) return null;
        LocationManager locationManager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        try {
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
        } catch (SecurityException e) {
            Log.w(LOG_TAG, "no location permission", e);
        }
        return newest;
    }

    public void setMapType(int type) {
        Log.i(LOG_TAG, "map type " + type);
    }

    public void setTrafficEnabled(boolean enabled) {
        Log.i(LOG_TAG, "traffic " + (enabled ? "on" : "off"));
    }

    public Projection getProjection() {
        return new Projection(this);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, view);
        markers.add(marker);
        view.postInvalidate();
        return marker;
    }

    public void clear() {
        markers.clear();
        view.postInvalidate();
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        setCameraPosition(new CameraPosition(update.target, update.zoom));
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        myLocationButtonClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    private void setCameraPosition(final CameraPosition position) {
        cameraPosition = position;
        view.postInvalidate();
        // The camera listener is told after the move, on the main thread, as the real map does.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraChangeListener != null) {
                    cameraChangeListener.onCameraChange(position);
                }
            }
        });
    }

    /**
     * The listener's return value is ignored. On false the real map moves the camera to the marker
     * and opens its info window; this stub does neither, whatever the listener returns.
     */
    void clickMarker(Marker marker) {
        if (markerClickListener != null) {
            markerClickListener.onMarkerClick(marker);
        }
    }

    void clickMap(float x, float y) {
        if (mapClickListener != null) {
            mapClickListener.onMapClick(fromScreen(x, y));
        }
    }

    void longClickMap(float x, float y) {
        if (mapLongClickListener != null) {
            mapLongClickListener.onMapLongClick(fromScreen(x, y));
        }
    }

    void pan(float dx, float dy) {
        cameraPosition = new CameraPosition(fromScreen(width() / 2f + dx, height() / 2f + dy), cameraPosition.zoom);
        view.postInvalidate();
    }

    /** A drag has ended: like the real map, the camera listener hears of it once, at the final position. */
    void panEnded() {
        setCameraPosition(cameraPosition);
    }

    // Web Mercator, 256 dp per world at zoom 0, the camera target at the middle of the view.

    int width() {
        return view.getWidth() > 0 ? view.getWidth() : view.getResources().getDisplayMetrics().widthPixels;
    }

    int height() {
        return view.getHeight() > 0 ? view.getHeight() : view.getResources().getDisplayMetrics().heightPixels;
    }

    private double worldSize() {
        return 256 * view.getResources().getDisplayMetrics().density * Math.pow(2, cameraPosition.zoom);
    }

    private static double mercatorX(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    float screenX(LatLng point) {
        return (float) ((mercatorX(point.longitude) - mercatorX(cameraPosition.target.longitude)) * worldSize() + width() / 2.0);
    }

    float screenY(LatLng point) {
        return (float) ((mercatorY(point.latitude) - mercatorY(cameraPosition.target.latitude)) * worldSize() + height() / 2.0);
    }

    LatLng fromScreen(float x, float y) {
        double mx = mercatorX(cameraPosition.target.longitude) + (x - width() / 2.0) / worldSize();
        double my = mercatorY(cameraPosition.target.latitude) + (y - height() / 2.0) / worldSize();
        double longitude = Math.max(-180, Math.min(180, mx * 360 - 180));
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my))));
        return new LatLng(latitude, longitude);
    }
}
