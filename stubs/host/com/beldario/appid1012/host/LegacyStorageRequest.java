/*
 * The Download Manager's request as a phone with the shared storage the app was written for
 * (before Android 10's scoped storage) takes it (host side, named in robolectric.properties):
 * setDestinationInExternalPublicDir saves into <external>/<dirType>/<subPath> for any dirType,
 * making the directory. Robolectric's own request follows Android 10's Download Manager, which
 * takes only the standard directories (Download, Pictures, ...), and so refuses the app's
 * "/mobotex/".
 */
package com.beldario.appid1012.host;

import android.app.DownloadManager;
import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;

@Implements(DownloadManager.Request.class)
public class LegacyStorageRequest extends ShadowDownloadManager.ShadowRequest {

    @RealObject
    DownloadManager.Request request;

    @Implementation
    @Override
    protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
        File dir = new File(Environment.getExternalStorageDirectory(), dirType);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IllegalStateException("Unable to create directory: " + dir);
        }
        setDestinationFromBase(dir, subPath);
        return request;
    }
}
