/*
 * Stand-in for the Google Mobile Ads NativeAppInstallAd, which can't be had here: the type only;
 * the stand-in ad network never delivers one.
 */
package com.google.android.gms.ads.formats;

public abstract class NativeAppInstallAd {
}
