/*
 * Holds a single GeocoderResponseMetaData value behind a plain getter and setter, with no
 * validation.
 */
package com.beldario.appid1012.network.address_search;

public class MetaDataProperty {

    private GeocoderResponseMetaData GeocoderResponseMetaData;

    public GeocoderResponseMetaData getGeocoderResponseMetaData() {
        return GeocoderResponseMetaData;
    }

    public void setGeocoderResponseMetaData(GeocoderResponseMetaData GeocoderResponseMetaData) {
        this.GeocoderResponseMetaData = GeocoderResponseMetaData;
    }

}
