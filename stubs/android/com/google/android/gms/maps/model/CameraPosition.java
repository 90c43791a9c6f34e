/*
 * Stand-in for the Google Maps CameraPosition, which can't be had here: the map centre and zoom
 * (no tilt or bearing).
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
