/*
 * Listens for download-manager broadcasts about one database download and decides what happens
 * next. On a completed broadcast, it looks up the download by the id that DownloadHelper stores
 * under DB and reads its status. A successful download starts CopyDatabaseService with the hash
 * set through setHash, then unregisters the receiver. Any other status logs the status code with
 * device details and, when the owning activity is a StartActivity, asks it to prepare its database
 * and unregisters. Each step is reported to Flurry through logFlurryEvent, and the completed path
 * reads the helper and the activity given to the three-argument constructor.
 */
package com.beldario.appid1012.start;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.beldario.appid1012.helper.DownloadHelper;
import com.beldario.appid1012.helper.MyPreferencesManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Reacts to download-manager broadcasts for the download whose id is getEnqueue(DB) on the helper,
 * and hands a finished download to CopyDatabaseService with the hash set through setHash.
 */
public class StartDownloadReceiver extends BroadcastReceiver {
    final String TAG = "StartDownloadReceiver";
    MyPreferencesManager preferences;
    DownloadHelper downloadHelper;
    Activity activity;
    /**
     * Stays empty until setHash is called, and is sent as the newHash extra with whatever value it
     * has when the download succeeds.
     */
    String hash = "";

    public StartDownloadReceiver(Activity activity, DownloadHelper downloadHelper, MyPreferencesManager prefs) {
        super();
        this.downloadHelper = downloadHelper;
        this.preferences = prefs;
        this.activity = activity;
    }

    /**
     * Sets no fields, while the completed-download path in onReceive reads downloadHelper and
     * activity, so that path depends on the three-argument constructor.
     */
    public StartDownloadReceiver() {
        super();
    }

    /**
     * Filters by the single id from getEnqueue(DB), so the cursor holds at most one row.
     */
    private Cursor queryDownload() {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadHelper.getEnqueue(DownloadHelper.DB));
        return downloadHelper.getDownloadManager().query(query);
    }

    private void handleDownloadError(Cursor cursor, int statusColumnIndex) {
        // Logs a general failure event first, then the detailed one with the status code, and then
        // hands control back to the activity.
        logFlurryEvent("start", "db updater", "finish download with error");
        logDownloadError(cursor, statusColumnIndex);
        notifyStartActivity();
    }

    private void startCopyService() {
        // The copy runs in a service started from the activity, so the activity must still be
        // usable when the download finishes.
        Intent intent = new Intent(activity, CopyDatabaseService.class);
        intent.putExtra("newHash", hash);
        activity.startService(intent);
    }

    private void logDownloadError(Cursor cursor, int statusColumnIndex) {
        String msg = "";
        try {
            // Any exception while reading the status is caught here and reported as a separate
            // error event, so it never reaches onReceive.
            int status = cursor.getInt(statusColumnIndex);
            msg = "finish download with error=" + status + ", device name= " + Build.MODEL + "(" + Build.MANUFACTURER + Build.PRODUCT + ")";
            logFlurryEvent("start", "db updater", msg);
        } catch (Exception e) {
            logFlurryEvent("errors", "start download receiver", "sendEventWithDetails");
        }
    }

    private void notifyStartActivity() {
        try {
            // Only a StartActivity owner is told to prepare its database, and only then is the
            // receiver unregistered; for any other activity the receiver stays registered.
            if (activity instanceof StartActivity) {
                ((StartActivity) activity).prepareDatabase();
                activity.unregisterReceiver(this);
            }
        } catch (Exception e) {
            logFlurryEvent("errors", "start download receiver", "installationDbErrorFound");
        }
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void logFlurryEvent(String eventName, String paramName, String paramValue) {
        // A null or empty value becomes "load", so every event carries exactly one non-empty
        // parameter.
        if (paramValue == null || paramValue.isEmpty()) paramValue = "load";
        Map<String, String> params = new HashMap<String, String>();
        params.put(paramName, paramValue);
        FlurryAgent.logEvent(eventName, params);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Cursor cursor;
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            logFlurryEvent("start", "db updater", "finish download action is COMPLETE");
            cursor = queryDownload();
            // moveToFirst is false when no row matches the stored id; that case is only logged and
            // nothing else is started.
            if (cursor.moveToFirst()) {
                int statusColumnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int statusCode = cursor.getInt(statusColumnIndex);
                if (DownloadManager.STATUS_SUCCESSFUL == statusCode) {
                    Log.d(TAG, "Все успешно скачали");
                    logFlurryEvent("start", "db updater", "finish download success");
                    startCopyService();
                    // Unregistering here stops later completion broadcasts from reaching this
                    // instance after the copy has begun.
                    activity.unregisterReceiver(this);
                } else {
                    handleDownloadError(cursor, statusColumnIndex);
                }

            } else logFlurryEvent("start", "db updater", "cursor is null");
            // The cursor is closed on every branch, after the status has been read.
            cursor.close();
        }

        if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
           Log.d(TAG, "ACTION_NOTIFICATION_CLICKED");
        }
    }
}
