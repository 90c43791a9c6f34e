/*
 * The attribute arrays of the app's custom views, read with obtainStyledAttributes. They are the
 * R.styleable arrays that aapt builds from the declare-styleable groups in res/values/attrs.xml;
 * aapt orders each array by attribute id, so an attribute's index there is the index the view
 * reads (CircleSmallView: 0 icon, 1 background colour; LicenseImageView: 0 default image, 1 info
 * icon; TitledImageView: 0 title, 1 background colour, 2 image).
 */
package com.beldario.appid1012;

public final class StyleableAttributes {

    public static final int[] CircleSmallView = R.styleable.CircleSmallView;

    public static final int[] LicenseImageView = R.styleable.LicenseImageView;

    public static final int[] TitledImageView = R.styleable.TitledImageView;
}
