/*
 * Top-level data holder storing one GeoObjectCollection behind a plain getter and setter, without
 * checks.
 */
package com.beldario.appid1012.network.address_search;

public class Response {

    private GeoObjectCollection GeoObjectCollection;

    public GeoObjectCollection getGeoObjectCollection() {
        return GeoObjectCollection;
    }

    public void setGeoObjectCollection(GeoObjectCollection GeoObjectCollection) {
        this.GeoObjectCollection = GeoObjectCollection;
    }

}
