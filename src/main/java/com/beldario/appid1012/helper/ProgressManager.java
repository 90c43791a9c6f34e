/*
 * Polls DownloadManager once a second on a background thread for one download and mirrors its
 * percentage on a progress bar, a text label and a download button. The download id is read from
 * preferences by type on each pass, so it must be stored under the matching key. The public
 * downloading flag is shared between the polling thread and stopProgress. The loop ends when the
 * download succeeds or fails, when its row is gone, or when stopProgress clears the flag.
 */
package com.beldario.appid1012.helper;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.os.SystemClock;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldario.appid1012.menu.DownloadButton;

public class ProgressManager {

    DownloadManager downloadManager;
    Activity activity;
    final String LOG_TAG = "ShowProgress";
    /**
     * Every thread started by this instance shares this flag, so one stopProgress call ends them
     * all.
     */
    public boolean downloading = false;
    MyPreferencesManager myPreferencesManager;

    public ProgressManager(Activity activity, MyPreferencesManager myPreferencesManager){
        this.activity = activity;
        this.downloadManager=(DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        this.myPreferencesManager = myPreferencesManager;
    }

    //type: DownloadHelper.VECTOR_MAP, RASTER_MAP, otherwise db
    final long getEnqueue(int type){
        if (type==DownloadHelper.VECTOR_MAP){
            return myPreferencesManager.loadLongPreferences("download_helper_enqueue_vector");
        }
        if (type == DownloadHelper.RASTER_MAP){
            return myPreferencesManager.loadLongPreferences("download_helper_enqueue_raster");
        }
        else {
            return myPreferencesManager.loadLongPreferences("download_helper_enqueue_db");
        }
    }


    //type: DownloadHelper.VECTOR_MAP, RASTER_MAP, otherwise db
    public void startProgress(final ProgressBar progressBar, final TextView textProgress, final DownloadButton button, final int type){
        Thread progressThread = new Thread(new Runnable() {
            public void run() {
                int progress = 0;
                int bytesDownloaded = 0;
                int bytesTotal = 0;
                // The thread sets the flag itself, so a stopProgress call made before the thread
                // starts running is overwritten.
                downloading = true;
                while (downloading) {
                    // Loop until download is complete
                    SystemClock.sleep(1000);
                    DownloadManager.Query query = new DownloadManager.Query();
                    // The id is re-read on every pass, so a value stored while polling is picked
                    // up on the next pass.
                    long enqueue = getEnqueue(type);
                    Log.d(LOG_TAG,"enqueue = "+enqueue);
                    query.setFilterById(enqueue);
                    Cursor cursor = downloadManager.query(query);
                    // When no row exists for the id, such as a removed download, polling ends.
                    if (cursor.moveToFirst()) {
                        bytesDownloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        bytesTotal = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

                        // Success and failure both end the loop, but the values from this last
                        // pass are still posted below.
                        if(status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED){
                            downloading = false;
                        }


                        final int finalBytesDownloaded = bytesDownloaded;
                        final int finalBytesTotal = bytesTotal;
                        // The 100L forces long math so large downloads do not overflow; for
                        // example, 5 000 000 of 20 000 000 bytes gives 25. A total of 0 before the
                        // size is known gives 0. Sizes over 2 GB are truncated by getInt.
                        progress = bytesTotal == 0 ? 0 : (int) ((bytesDownloaded * 100L) / bytesTotal);
                        final int finalProgress = progress;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Each view updates only while downloaded differs from total, so a
                                // pass where they are equal leaves the earlier value on screen.
                                if (button!=null && finalBytesDownloaded != finalBytesTotal) {
                                    button.setType("cancel",finalProgress);
                                }
                                if (progressBar!=null && finalBytesDownloaded != finalBytesTotal) {
                                    progressBar.setProgress(finalProgress);
                                }
                                if (textProgress!=null && finalBytesDownloaded != finalBytesTotal) {
                                    textProgress.setText(""+ finalProgress +"%");
                                }

                            }
                        });
                    } else {
                        downloading = false;
                    }
                    // A fresh cursor is queried every second, so it is closed on every pass.
                    cursor.close();
                }
            }
        });

        progressThread.start();
    }

    public void stopProgress(){
        downloading = false;
    }
}
