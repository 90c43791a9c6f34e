/*
 * Caches a title color in memory and persists it through MyPreferencesManager under the key
 * titleColor. A read tries the cache first, then the stored value, then falls back to blue.
 */
package com.beldario.appid1012.display;

import android.content.Context;
import android.graphics.Color;

import com.beldario.appid1012.helper.MyPreferencesManager;

public class TitleColorStore {

    Context context;
    int titleColor = 0;

    public TitleColorStore(Context context) {
        this.context = context;
    }

    /**
     * Casts the list to a JSON array and reads its first three entries as red, green and blue. For
     * example, [255, 128, 0] with alpha 255 gives opaque orange. Non-numeric entries throw
     * NumberFormatException.
     */
    public static int colorFromList(Object colorList, int alpha) {
        org.json.simple.JSONArray array = (org.json.simple.JSONArray) colorList;
        return Color.argb(
                alpha,
                Integer.valueOf(array.get(0).toString()),
                Integer.valueOf(array.get(1).toString()),
                Integer.valueOf(array.get(2).toString())
        );
    }

    /**
     * Zero means not yet loaded, so a stored zero is read again on every call and reported as
     * blue, and the blue fallback is never cached.
     */
    public int getTitleColor() {
        if (titleColor != 0) {
            return titleColor;
        } else {
            titleColor = new MyPreferencesManager(context).loadIntPreferences("titleColor");
            if (titleColor == 0) {
                return Color.BLUE;
            } else {
                return titleColor;
            }
        }
    }

    /**
     * Updates the cache and writes the new value to preferences straight away.
     */
    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
        new MyPreferencesManager(context).saveIntPreferences("titleColor", this.titleColor);
    }
}
