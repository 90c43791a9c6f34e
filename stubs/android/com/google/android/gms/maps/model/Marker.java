/*
 * Stand-in for the Google Maps Marker, which can't be had here: a marker held by the stand-in map,
 * with its position, title and icon. Changing the icon redraws the map view.
 */
package com.google.android.gms.maps.model;

import android.view.View;

public final class Marker {

    private final LatLng position;
    private final String title;
    private BitmapDescriptor icon;
    private final View mapView;

    public Marker(MarkerOptions options, View mapView) {
        this.position = options.position;
        this.title = options.title;
        this.icon = options.icon;
        this.mapView = mapView;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        mapView.postInvalidate();
    }
}
