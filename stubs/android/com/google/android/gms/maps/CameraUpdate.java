/*
 * Stand-in for the Google Maps CameraUpdate, which can't be had here: the centre and zoom to move
 * the stand-in map's camera to.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
