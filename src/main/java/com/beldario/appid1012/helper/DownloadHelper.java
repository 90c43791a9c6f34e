/*
 * Enqueues downloads of vector maps, raster maps and the database with the Android DownloadManager
 * into a mobotex folder on external storage, after checking free space and, on request, Wi-Fi.
 * beginDownload leads through startDownload, which deletes any old copy and checks space, to
 * makeDownloadRequest, whose download id saveEnqueue stores in preferences under one key per type.
 * getEnqueue reads that id back, so showProgress's polling thread and stopDownload always act on
 * the latest download of a type. The downloading field is shared between that thread and
 * stopDownload. startDownloadSQLite is a separate database path that needs twice the file size
 * free.
 */
package com.beldario.appid1012.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.beldario.appid1012.R;
import com.beldario.appid1012.database.MainMenu;
import com.beldario.appid1012.map_module.SuperMapActivity;
import com.beldario.appid1012.map_module.easymap.EasyMapActivity;
import com.beldario.appid1012.menu.DownloadButton;
import com.beldario.appid1012.start.StartActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Class for download vector map, raster map and databases
 */
public class DownloadHelper {

    final String LOG_TAG = "DownloadHelper"; //logs tag
    Activity activity; //caller activity
    DownloadManager downloadManager; //object for downloading
    /**
     * Set true by each progress thread when it starts, and cleared on a successful or failed
     * download, a missing row or stopDownload; the polling loop runs only while it is true.
     */
    public boolean downloading; //flag for downloading
    MyPreferencesManager myPreferencesManager; //stores download ids in preferences
    public static final int VECTOR_MAP = 0; //just a constant for vector map
    public static final int RASTER_MAP = 1; //just a constant for raster map
    public static final int DB = 2; //just a constant for database
    /**
     * Helper.getMyLog returns one shared logger, so the class name passed here only matters if
     * this is its first call.
     */
    Logger log = Helper.getMyLog(DownloadHelper.class.getName());

    /**
     * Constructor method
     *
     * @param activity - caller activity
     */
    public DownloadHelper(Activity activity) {
        this.activity = activity;
        downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        myPreferencesManager = new MyPreferencesManager(activity);
    }

    /**
     * Method for calculation block size in FS and checking media have or not enough space for downloading
     *
     * @param fileDataSize - file size in bytes
     * @return - mark: have/not have enough space
     */
    private boolean isHaveFreeSpace(float fileDataSize) {
        // Measures the external storage root, not the mobotex folder itself; both factors are cast
        // to long before multiplying because, for example, 4096-byte blocks times 1,000,000 free
        // blocks is 4,096,000,000, beyond int range.
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
        boolean isHaveFreeSpace = true;
        // The long is widened to float for the comparison; the alert is shown here as a side
        // effect, so callers need not report the shortage themselves.
        if (bytesAvailable < fileDataSize) {
            showNoSpaceAlert(bytesAvailable, fileDataSize);
            isHaveFreeSpace = false;
        }
        return isHaveFreeSpace;
    }

    /**
     * Method for final download process
     *
     * @param path        - url for file
     * @param fileName    - file name
     * @param isWiFi      - mark for Wi-Fi
     * @param downloadKey - key for enqueue
     */
    private void makeDownloadRequest(String path, String fileName, boolean isWiFi, int downloadKey) {
        Uri uri = null;

        android.util.Log.d(LOG_TAG, "file url = " + path);
        // A null or empty path leaves uri null, and a parse exception returns early; either way
        // nothing is enqueued and no id is saved, with no message to the user.
        if (path != null) {
            if (!path.equals("")) {
                try {
                    uri = Uri.parse(path);
                } catch (Exception e) {
                    return;
                }
            }
        }
        if (uri != null) {
            DownloadManager.Request request = new DownloadManager.Request(uri);
            // Same mobotex folder and file name that startDownload clears beforehand.
            request.setDestinationInExternalPublicDir("/mobotex/", fileName);
            // Without this call the request keeps DownloadManager's default of any network.
            if (isWiFi) {
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
            }
            request.setTitle(activity.getString(R.string.app_name));
            // The returned id is the only handle to this download; saving it overwrites the id of
            // any earlier download of the same type.
            long enqueue = downloadManager.enqueue(request);
            saveEnqueue(enqueue, downloadKey);
        }
    }

    /**
     * Method for right drawer: bind drawer controls with activity
     */
    final void registerFragmentForRightDrawer() {
        // Only an EasyMapActivity has a drawer progress to bind; for other activities this does
        // nothing.
        if (activity instanceof EasyMapActivity) {
            EasyMapActivity mapActivity = (EasyMapActivity) activity;
            mapActivity.registerFragmentProgressThread();
        }
    }

    /**
     * Method for bind map controls with activity
     */
    final void registerProgressForMapButton() {
        // Binds only when the caller is a SuperMapActivity whose map fragment already exists;
        // otherwise the call is skipped.
        if (activity instanceof SuperMapActivity) {
            SuperMapActivity mapActivity = (SuperMapActivity) activity;
            if (mapActivity.mapOsmForgeFragment != null) {
                mapActivity.mapOsmForgeFragment.registerFragmentProgressThread();
            }
        }
    }

    /**
     * Method for saving the id of a started download
     *
     * @param enqueue     - id for this downloading
     * @param downloadKey - key = type of downloading
     */
    private void saveEnqueue(long enqueue, int downloadKey) {
        // Any key other than VECTOR_MAP or RASTER_MAP, DB included, lands under the db preference;
        // getEnqueue uses the same mapping, so the two must change together.
        if (downloadKey == VECTOR_MAP) {
            android.util.Log.d(LOG_TAG, "saved vector enqueue= " + enqueue);

            myPreferencesManager.saveLongPreferences("download_helper_enqueue_vector", enqueue);
        } else if (downloadKey == RASTER_MAP) {
            android.util.Log.d(LOG_TAG, "saved raster enqueue= " + enqueue);
            myPreferencesManager.saveLongPreferences("download_helper_enqueue_raster", enqueue);
        } else {
            android.util.Log.d(LOG_TAG, "saved db enqueue= " + enqueue);
            myPreferencesManager.saveLongPreferences("download_helper_enqueue_db", enqueue);
        }
    }

    /**
     * Method for showing alert if the device hasn't enough space for downloading files
     *
     * @param bytesAvailable - available space (bytes)
     * @param fileDataSize   - file size (bytes)
     */
    private void showNoSpaceAlert(long bytesAvailable, float fileDataSize) {
        // Integer division truncates to whole megabytes, e.g. 5,767,168 bytes gives 5, while the
        // file size below keeps two decimals, e.g. 3,145,728 bytes shows as 3.00.
        bytesAvailable = bytesAvailable / (1024 * 1024);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        String message = activity.getString(R.string.map_no_space_1) + String.format("%.2f", (fileDataSize / (1024.0f * 1024.0f))) + " Mb, " +
                activity.getString(R.string.map_no_space_2) + bytesAvailable + " Mb";
        builder.setMessage(message);
        // The OK handler is empty, so the dialog only informs; the download is not retried.
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        builder.show();
    }

    /**
     * Method for preparing and starting download
     *
     * @param fileDataSize - file size in bytes
     * @param path         - url for file
     * @param fileName     - file nme
     * @param isWiFi       - mark for Wi-Fi
     * @param downloadKey  - key = type of downloading
     */
    final void startDownload(float fileDataSize, String path,
                             String fileName, boolean isWiFi, int downloadKey) {
        // Deleting the old copy before the space check means its bytes count as free, and it is
        // gone even when the check then refuses the download.
        File file = new File(Environment.getExternalStorageDirectory() + "/mobotex/" + fileName);
        if (file.exists()) {
            file.delete();
        }

        // isHaveFreeSpace shows its own alert on failure, so nothing else is done here.
        if (isHaveFreeSpace(fileDataSize)) {
            makeDownloadRequest(path, fileName, isWiFi, downloadKey);
        }
    }

    /**
     * Method for going to the main screen if a database is present, otherwise showing a no space alert
     *
     * @param fileDataSize   - file size in bytes
     * @param bytesAvailable - available space in Mb
     */
    private void startMainActivityIfPossible(float fileDataSize, long bytesAvailable) {
        // Looks for main.sqlite in the app's database folder, found as the parent of the
        // user_db.sqlite path.
        String dbCurrentPath = activity.getDatabasePath("user_db.sqlite").getParent();
        File dbCurrentFile = new File(dbCurrentPath, "main.sqlite");
        Settings settings = new Settings();
        // The MainMenu database is opened before the checks and closed after either branch below.
        MainMenu mainMenu = new
                MainMenu(activity, settings.getDbFileName(activity,"DownloadHelper"));
        // A missing or empty main.sqlite, a caller other than StartActivity, or a missing table
        // means there is no usable database to fall back on, so the user is told about the space
        // and the activity ends; only when all checks pass does it go to the main screen, which
        // also makes the StartActivity cast there valid.
        if (!dbCurrentFile.exists() || dbCurrentFile.length() <= 0 || !(activity instanceof StartActivity) || !mainMenu.isTableExists()) {
            Map<String, String> eventParams = new HashMap<String, String>();
            eventParams.put("db updater", "start download - no free space no database");
            FlurryAgent.logEvent("start", eventParams);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // The required size is doubled to match the two-times rule in startDownloadSQLite,
            // e.g. a 10,485,760-byte file is shown as 20.00 Mb; bytesAvailable already arrives in
            // megabytes.
            String message = activity.getString(R.string.map_no_space_1) + String.format("%.2f", ((fileDataSize * 2) / (1024.0f * 1024.0f))) + " Mb, " +
                    activity.getString(R.string.map_no_space_2) + bytesAvailable + " Mb";
            builder.setMessage(message);
            builder.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (activity instanceof StartActivity) {
                                StartActivity startActivity = (StartActivity) activity;
                                // The StartActivity's download receiver is unregistered before
                                // finish so it is not left registered after the activity ends.
                                activity.unregisterReceiver(startActivity.downloadReceiver);
                            }
                            activity.finish();
                        }
                    });

            builder.show();
        } else {
            Map<String, String> eventParams = new HashMap<String, String>();
            eventParams.put("db updater", "start download - no free space have database");
            FlurryAgent.logEvent("start", eventParams);
            ((StartActivity) activity).goToMainScreen();
        }
        // Runs right after show(), which does not wait for the user, so the database closes while
        // the dialog is still open.
        mainMenu.closeDatabase();
    }

    /**
     * Method for checking is Wi-Fi connection is ON
     *
     * @param fileDataSize - file size in bytes
     * @param path         - url for file
     * @param fileName     - file nme
     * @param downloadKey  - key = type of downloading
     * @param isWiFi       - mark for Wi-Fi
     */
    public void beginDownload(final float fileDataSize, final String path,
                              final String fileName, final int downloadKey, boolean isWiFi) {
        // A null connectivity service leaves wifiInfo null, which the check below treats as
        // connected.
        ConnectivityManager connManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = null;
        if (connManager != null) {
            wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        }
        // When Wi-Fi is requested and connected, or its state unknown, the download starts at once
        // restricted to Wi-Fi; otherwise the user is asked whether to download over any network.
        if (isWiFi) {
            if (wifiInfo == null || wifiInfo.isConnected()) {
                startDownload(fileDataSize, path, fileName, true, downloadKey);
                // Registration comes after startDownload, by which time any new download id is
                // already saved.
                registerProgressForMapButton();
                registerFragmentForRightDrawer();
            } else {

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(activity.getString(R.string.default_no_wifi));

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming passes false, so this download may use mobile data.
                        startDownload(fileDataSize, path, fileName, false, downloadKey);
                        registerProgressForMapButton();
                        registerFragmentForRightDrawer();
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling starts nothing and only calls checkDownloadButton on a
                        // SuperMapActivity.
                        if (activity instanceof SuperMapActivity) {
                            ((SuperMapActivity) activity).checkDownloadButton();
                        }
                    }
                });

                builder.show();
            }
        } else {
            // Without the Wi-Fi request the download may use any network.
            startDownload(fileDataSize, path, fileName, false, downloadKey);
            registerProgressForMapButton();
            registerFragmentForRightDrawer();
        }
    }

    /**
     * Method for returning object for downloading
     *
     * @return - return download manager object
     */
    public DownloadManager getDownloadManager() {
        return downloadManager;
    }

    /**
     * Method for getting download process
     *
     * @param downloadKey - key = type of downloading
     * @return - return id for this downloading
     */
    public long getEnqueue(int downloadKey) {
        // Same key mapping as saveEnqueue: VECTOR_MAP, RASTER_MAP, and every other value as the
        // database.
        long enqueue = 0;
        if (downloadKey == VECTOR_MAP) {
            enqueue = myPreferencesManager.loadLongPreferences("download_helper_enqueue_vector");
        } else if (downloadKey == RASTER_MAP) {
            enqueue = myPreferencesManager.loadLongPreferences("download_helper_enqueue_raster");
        } else {
            enqueue = myPreferencesManager.loadLongPreferences("download_helper_enqueue_db");
        }
        return enqueue;
    }

    /**
     * Methods for showing download progress in progress bars (vector and raster map)
     *
     * @param bar         - progress bar
     * @param currentView - text view for the progress percentage
     * @param button      - Download button
     * @param downloadKey - key = type of downloading
     * @return - return worker thread
     */
    public Thread showProgress(final ProgressBar bar, final TextView currentView, final DownloadButton button, final int downloadKey) {
        // Each call starts a new polling thread; all of them share the downloading flag, so
        // clearing it stops every loop that next sees it false.
        Thread thread = new Thread(new Runnable() {

            public void run() {
                android.util.Log.d(LOG_TAG, "START NEW THREAD");
                // Set inside the new thread, so a stopDownload that runs before this line is
                // undone and the loop still starts.
                downloading = true;
                while (downloading) {
                    // Sleeps before each query, so the first reading comes about one second after
                    // start and then once a second.
                    SystemClock.sleep(1000);
                    DownloadManager.Query query = new DownloadManager.Query();
                    // The id is read from preferences on every pass, so a new download of the same
                    // type started meanwhile is followed instead of the old one.
                    long enqueue = getEnqueue(downloadKey);
                    android.util.Log.d(LOG_TAG, "enqueue = " + enqueue);
                    query.setFilterById(enqueue);
                    Cursor cursor = downloadManager.query(query);

                    // No row, e.g. after stopDownload removed the id, ends the loop; the cursor is
                    // still closed below.
                    if (cursor.moveToFirst()) {
                        final int bytesDownloaded = cursor.getInt(cursor
                                .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        final int bytesTotal = cursor.getInt(cursor
                                .getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        final int status = cursor.getInt(cursor
                                .getColumnIndex(DownloadManager.COLUMN_STATUS));
                        // A successful or failed status ends the loop here; rows in any other
                        // status keep the thread polling. The final pass still posts one UI update.
                        if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                            downloading = false;
                        }
                        // Multiplying by 100L keeps the product in long, e.g. 52,428,800 of
                        // 104,857,600 bytes gives 50; a total of 0, not known yet, gives 0.
                        final int progress = bytesTotal == 0 ? 0 : (int) ((bytesDownloaded * 100L) / bytesTotal);
                        // Views can only be changed on the UI thread, so the update is posted
                        // there.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Each view is skipped when null, and also when downloaded equals
                                // total, so the last completed pass leaves the previous percentage
                                // shown.
                                if (button != null)
                                    if (bytesDownloaded != bytesTotal) {
                                        button.setType("cancel", progress);
                                    }
                                if (bar != null)
                                    if (bytesDownloaded != bytesTotal) {
                                        bar.setProgress(progress);
                                    }
                                if (currentView != null)
                                    if (bytesDownloaded != bytesTotal) {
                                        currentView.setText(progress + "%");
                                    }
                            }
                        });

                    } else {
                        downloading = false;
                    }
                    cursor.close();
                }

            }
        });
        // The thread is already running when returned; the caller holds it only as a handle.
        thread.start();
        return thread;
    }

    /**
     * Method for db downloading
     *
     * @param fileDataSize - file size in bytes
     * @param url          - url link
     */
    public void startDownloadSQLite(float fileDataSize, String url) {
        // Same external-storage measurement as isHaveFreeSpace, also kept in whole megabytes for
        // the fallback message.
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
        long megabytesAvailable = bytesAvailable / (1024 * 1024);

        // The database needs twice its size free, e.g. a 50 MB file requires 100 MB; with less, it
        // falls back to startMainActivityIfPossible instead of downloading.
        if (bytesAvailable < (fileDataSize * 2.0f)) {
            startMainActivityIfPossible(fileDataSize, megabytesAvailable);
        } else {
            try {
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                // Unlike startDownload, no earlier main.sqlite is deleted and no Wi-Fi limit is
                // set.
                request.setDestinationInExternalPublicDir("/mobotex/", "main.sqlite");
                request.setTitle(activity.getString(R.string.app_name));
                long enqueue = downloadManager.enqueue(request);
                // Stored under the same db key that getEnqueue reads for DB.
                myPreferencesManager.saveLongPreferences("download_helper_enqueue_db", enqueue);
            } catch (IllegalStateException er) {
                Map<String, String> eventParams = new HashMap<String, String>();
                eventParams.put("db updater", "start download - IllegalStateException");
                FlurryAgent.logEvent("start", eventParams);
                startMainActivityIfPossible(fileDataSize, megabytesAvailable);
            }
        }
    }

    /**
     * Method stops the progress thread and removes the download (vector and raster map)
     *
     * @param downloadKey - key = type of downloading
     */
    public void stopDownload(final int downloadKey) {
        // Clearing the flag lets a running progress thread leave its loop after its current pass,
        // and remove drops the download by its saved id.
        downloading = false;
        downloadManager.remove(getEnqueue(downloadKey));
    }
}
