/*
 * Where Robolectric's framework differs from the phones the app was written for, the phone's way
 * (host side; set in src/test/resources/robolectric.properties):
 * - Download Manager: a query's cursor answers every column it has (Robolectric's gives 0 for all
 *   but the status); a new request is pending, of a size not known yet (-1); and, as before
 *   Android 10, setDestinationInExternalPublicDir takes any folder of the external storage (the
 *   app downloads into "/mobotex/"), not only the standard ones. AppHost performs the downloads.
 * - SystemClock.sleep blocks the thread that calls it (Robolectric's moves its clock on and returns
 *   at once, so the app's download progress threads would spin). The main thread keeps
 *   Robolectric's clock, which AppHost moves on.
 * - A receiver gets the context it was registered on (AppHost tells which activity that was),
 *   where Robolectric hands it the sender's.
 */
package com.beldario.appid1012.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPausedSystemClock;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public class PhoneShadows {

    @Implements(DownloadManager.class)
    public static class Downloads extends ShadowDownloadManager {

        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            MatrixCursor cursor = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
                    DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
                    DownloadManager.COLUMN_URI, DownloadManager.COLUMN_LOCAL_URI, DownloadManager.COLUMN_TITLE});
            long[] ids = ((ShadowQuery) Shadow.extract(query)).getIds();
            for (long id = 0, found = 0; ids != null ? id < ids.length : found < getRequestCount(); id++) {
                DownloadManager.Request request = getRequest(ids != null ? ids[(int) id] : id);
                if (request != null) {
                    found++;
                    ShadowRequest r = (ShadowRequest) Shadow.extract(request);
                    cursor.addRow(new Object[] {r.getId(), r.getStatus(), r.getBytesSoFar(), r.getTotalSize(), r.getUri(),
                            r.getDestination(), r.getTitle()});
                }
            }
            return cursor;
        }
    }

    @Implements(DownloadManager.Request.class)
    public static class Request extends ShadowDownloadManager.ShadowRequest {

        @RealObject
        DownloadManager.Request request;

        public Request() {
            setStatus(DownloadManager.STATUS_PENDING);
            setTotalSize(-1);
        }

        @Implementation
        @Override
        protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
            File dir = new File(Environment.getExternalStorageDirectory(), dirType);
            dir.mkdirs();
            setDestinationFromBase(dir, subPath);
            return request;
        }
    }

    @Implements(value = SystemClock.class, isInAndroidSdk = false)
    public static class Clock extends ShadowPausedSystemClock {

        @Implementation
        protected static void sleep(long millis) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                ShadowPausedSystemClock.sleep(millis);
                return;
            }
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Implements(BroadcastReceiver.class)
    public static class Receiver extends ShadowBroadcastReceiver {

        @RealObject
        BroadcastReceiver receiver;

        @Override
        public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
            for (ShadowApplication.Wrapper registered : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
                if (registered.broadcastReceiver == receiver) {
                    context = registered.context;
                }
            }
            super.onReceive(context, intent, abort);
        }
    }
}
