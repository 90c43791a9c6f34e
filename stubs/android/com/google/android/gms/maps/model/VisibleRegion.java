/*
 * Stand-in for the Google Maps VisibleRegion, which can't be had here: the bounds of what the
 * stand-in map view shows.
 */
package com.google.android.gms.maps.model;

public final class VisibleRegion {

    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
