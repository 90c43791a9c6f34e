/*
 * Stand-in for the Google Maps LatLngBounds, which can't be had here: the south-west and north-east
 * corners of a map region and a containment test.
 */
package com.google.android.gms.maps.model;

public final class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public boolean contains(LatLng point) {
        if (point.latitude < southwest.latitude || point.latitude > northeast.latitude) return false;
        if (southwest.longitude <= northeast.longitude) {
            return point.longitude >= southwest.longitude && point.longitude <= northeast.longitude;
        }
        // the region crosses the 180th meridian
        return point.longitude >= southwest.longitude || point.longitude <= northeast.longitude;
    }
}
