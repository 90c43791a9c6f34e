/*
 * Stand-in for the Google Mobile Ads AdRequest, which can't be had here: an empty request; the
 * stand-in ad network never fills it (ERROR_CODE_NO_FILL).
 */
package com.google.android.gms.ads;

public final class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
