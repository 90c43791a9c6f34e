/*
 * ShapeDrawable with no shape set, so it fills its bounds with the given color.
 */
package com.beldario.appid1012.helper;

import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;

public class RectDrawble  extends ShapeDrawable {
    public RectDrawble(int color) {
        Paint p = getPaint();
        p.setColor(color);
    }
}
