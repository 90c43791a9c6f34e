/*
 * Adds nothing to DownloadHelper; it only forwards the activity to the parent constructor.
 */
package com.beldario.appid1012.helper;

import android.app.Activity;

public class MapForgeDownloadHelper extends DownloadHelper {

    public MapForgeDownloadHelper(Activity activity) {
        super(activity);
    }

}
