/*
 * Stand-in for the Google Mobile Ads AdSize, which can't be had here: only the banner size, as a
 * marker; the stand-in AdView stays empty whatever its size.
 */
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
