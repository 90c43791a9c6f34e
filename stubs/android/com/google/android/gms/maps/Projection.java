/*
 * Stand-in for the Google Maps Projection, which can't be had here: gives the region the stand-in
 * map view shows for its camera and size.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private final GoogleMap map;

    Projection(GoogleMap map) {
        this.map = map;
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(new LatLngBounds(
                map.fromScreen(0, map.height()), map.fromScreen(map.width(), 0)));
    }
}
