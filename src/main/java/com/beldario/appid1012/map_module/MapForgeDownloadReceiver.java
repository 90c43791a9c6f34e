/*
 * Reacts to DownloadManager broadcasts for a vector map download. When a download completes
 * successfully, it updates the settings screen's download button and starts unzipping the file.
 * The unzip runs inside the map activity while its forge fragment is active, and through
 * UnZipService otherwise. Each outcome is logged to Flurry under the "map" event.
 */
package com.beldario.appid1012.map_module;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.beldario.appid1012.helper.DownloadHelper;
import com.beldario.appid1012.preferences.SettingsActivity;

import java.util.HashMap;
import java.util.Map;

public class MapForgeDownloadReceiver extends BroadcastReceiver {
    final String LOG_TAG = "MapForgeReceiver";
    Activity activity;
    String mapFileName;
    DownloadHelper downloadHelper;

    public MapForgeDownloadReceiver() {

    }

    /**
     * onReceive relies on these fields, so this is the constructor for registering the receiver
     * from an activity. The no-argument one leaves all three null.
     */
    public MapForgeDownloadReceiver(Activity activity, DownloadHelper downloadHelper, String mapFileName) {
        this.activity = activity;
        this.downloadHelper = downloadHelper;
        this.mapFileName = mapFileName;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(LOG_TAG, "ACTION");
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            Log.d(LOG_TAG, "Download complete");
            DownloadManager.Query query = new DownloadManager.Query();
            // The download id comes from downloadHelper rather than from the broadcast's extras,
            // so the status read here is for that stored download.
            long downloadId = downloadHelper.getEnqueue(DownloadHelper.VECTOR_MAP);
            Log.d(LOG_TAG, "enqueue= " + downloadId);
            query.setFilterById(downloadId);
            DownloadManager downloadManager = downloadHelper.getDownloadManager();
            Cursor cursor = downloadManager.query(query);
            // An empty cursor means the download was not found. That case is logged only.
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                Log.d(LOG_TAG, "columnIndex= " + columnIndex);
                int status = cursor.getInt(columnIndex);
                cursor.close();
                if (DownloadManager.STATUS_SUCCESSFUL == status) {
                    Map<String, String> params = new HashMap<>();
                    params.put("vector", "end download success");
                    FlurryAgent.logEvent("map", params);
                    // setType with 100 and updateVectorState refresh the settings screen's button
                    // once the file has arrived.
                    if(activity instanceof SettingsActivity){
                        SettingsActivity settingsActivity = (SettingsActivity)activity;
                        if(settingsActivity.vectorButton!=null){
                            settingsActivity.vectorButton.setType("startDownload", 100);
                            settingsActivity.updateVectorState();
                        }
                    }
                    // The receiver unregisters itself only on this path. The unzip then runs in
                    // the activity instead of the service.
                    if(activity instanceof SuperMapActivity){
                        SuperMapActivity superMapActivity = (SuperMapActivity)activity;
                        if (superMapActivity.mapOsmForgeFragment != null && !superMapActivity.mapOsmForgeFragment.isFragmentStopped) {
                            Map<String, String> unzipParams = new HashMap<>();
                            unzipParams.put("vector", "start unzip through activity");
                            FlurryAgent.logEvent("map", unzipParams);
                            superMapActivity.startUnzip();
                            activity.unregisterReceiver(this);
                            return;
                        }
                    }
                    // This is reached when the activity is not a SuperMapActivity or its forge
                    // fragment is null or stopped. The service gets the file name through the
                    // "mapFileName" extra.
                    Map<String, String> unzipParams = new HashMap<>();
                    unzipParams.put("vector", "start unzip through service");
                    FlurryAgent.logEvent("map", unzipParams);
                    Intent unzipIntent = new Intent(activity, UnZipService.class);
                    unzipIntent.putExtra("mapFileName", mapFileName);
                    activity.startService(unzipIntent);
                } else {
                    Map<String, String> params = new HashMap<>();
                    params.put("vector", "end download with error");
                    FlurryAgent.logEvent("map", params);
                }
            } else {
                cursor.close();
                Map<String, String> params = new HashMap<>();
                params.put("vector", "end download, cursor is null");
                FlurryAgent.logEvent("map", params);
            }
        }
        // A click on the download notification is only logged.
        if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
            Log.d(LOG_TAG, "ACTION_NOTIFICATION_CLICKED");
        }
    }
}
