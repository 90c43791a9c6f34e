package com.beldario.appid1012.promo;

/**
 * Where NativeAdsHelper shows an ad.
 */
public enum PromoPlacement {
    POP_UP,
    DETAIL_PAGE
}
