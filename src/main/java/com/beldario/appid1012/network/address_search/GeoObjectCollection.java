/*
 * Plain data holder pairing a MetaDataProperty with a FeatureMember, each behind a getter and
 * setter with no checks or other logic; Response holds one of these.
 */
package com.beldario.appid1012.network.address_search;

public class GeoObjectCollection {

    private MetaDataProperty metaDataProperty;
    private FeatureMember featureMember;

    public FeatureMember getFeatureMember() {
        return featureMember;
    }

    public MetaDataProperty getMetaDataProperty() {
        return metaDataProperty;
    }

    public void setFeatureMember(FeatureMember featureMember) {
        this.featureMember = featureMember;
    }

    public void setMetaDataProperty(MetaDataProperty metaDataProperty) {
        this.metaDataProperty = metaDataProperty;
    }

}
