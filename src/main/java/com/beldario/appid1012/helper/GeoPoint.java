package com.beldario.appid1012.helper;

/**
 * A map position with the zoom level that shows it: the latitude and longitude of a centre and,
 * as altitude, the zoom at which the points around it fit on the screen.
 */
public class GeoPoint {

    private double latitude;
    private double longitude;
    private int altitude;

    public GeoPoint(double latitude, double longitude, int altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getAltitude() {
        return altitude;
    }
}
