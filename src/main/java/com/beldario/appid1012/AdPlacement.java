package com.beldario.appid1012;

/**
 * Where a banner is shown; AdManager.setupAdView picks the unit id by it.
 */
public enum AdPlacement {
    ROUTE
}
