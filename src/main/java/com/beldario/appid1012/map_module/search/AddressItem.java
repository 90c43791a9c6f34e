package com.beldario.appid1012.map_module.search;

/**
 * One address found by a geocoder or an address table: its text and coordinates. A coordinate of
 * 0 means it was not set.
 */
public class AddressItem {

    private String address;
    private double latitude = 0;
    private double longitude = 0;

    public AddressItem() {
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
