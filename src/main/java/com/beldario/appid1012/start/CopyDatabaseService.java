/*
 * Background service that puts the app's main SQLite database in place and then opens the offline
 * map. onHandleIntent runs its steps in order: it creates the analytics tracker, then copies
 * main.sqlite from the mobotex folder on external storage into the databases directory. When that
 * source is missing or unreadable, it falls back to the bundled asset copy, but only if the main
 * table is absent. Once the external source was readable, it also deletes the folder's .sqlite
 * files, stores the new hash when the copy worked, moves favorite flags across and sets a map
 * preference. Every path ends by starting EasyMapActivity.
 */
package com.beldario.appid1012.start;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.beldario.appid1012.R;
import com.beldario.appid1012.database.MainMenu;
import com.beldario.appid1012.database.MarkersTable;
import com.beldario.appid1012.database.UserTable;
import com.beldario.appid1012.helper.MyPreferencesManager;
import com.beldario.appid1012.helper.Settings;
import com.beldario.appid1012.map_module.easymap.EasyMapActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;

public class CopyDatabaseService extends IntentService {
    final String tag = "CopyDatabaseService";

    /**
     * Hash taken from the starting intent; it is set to null after a failed copy so that it is
     * never saved.
     */
    String newHash = "";
    String dbFileName = "";
    String dbName = "";
    Tracker tracker;

    public CopyDatabaseService() {
        super("CopyDatabaseService");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Streams the file in 1 KB chunks until read reports end of stream, and returns true only if
     * writing and closing all finish. Any IOException, including a failure to open either file,
     * yields false.
     */
    private boolean copyFile(File from, File to){
        InputStream in = null;
        OutputStream out = null;

        try {
            in = new FileInputStream(from);
            out = new FileOutputStream(to);

            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) > 0) out.write(buffer, 0, len);

            out.flush();
            out.close();
            in.close();
            return true;
        } catch(IOException ex){}
        return false;
    }

    private void updateFavoriteMarkers() {
        UserTable userDatabase = new UserTable(this);
        // Server ids of every row the user marked as favorite; the user database is closed before
        // the main one is opened.
        SparseArray<HashMap<String, String>> favoriteServerIds = userDatabase.select(new String[]{"server_id"}, "favorite=?", new String[]{"1"});
        userDatabase.closeDatabase();

        MarkersTable mainDatabase = new MarkersTable(this, dbName);
        for(int i=0; i<favoriteServerIds.size(); i++){
            String serverId =  favoriteServerIds.get(i).get("server_id");
            SparseArray<HashMap<String, String>> matchingMarkers = mainDatabase.select(new String[]{"id"}, "server_id=?", new String[]{serverId});
            // Favorites whose server_id is absent from the new main database are skipped; matching
            // rows get favorite set to "1" again.
            if(matchingMarkers.size() > 0){
                Log.d(tag, "Обновили точку " + serverId);
                ContentValues markerCv = new ContentValues();
                markerCv.put("favorite", "1");
                mainDatabase.update(markerCv, "server_id=?", new String[]{serverId});
            }
        }
        mainDatabase.closeDatabase();
    }

    private void openEasyMap(){
        Intent intent = new Intent(this, EasyMapActivity.class);
        intent.putExtra("map_trigger", "offline_map");
        // Starting an activity from a service needs FLAG_ACTIVITY_NEW_TASK.
        // FLAG_ACTIVITY_CLEAR_TASK exists only from Honeycomb on and makes the map the sole
        // activity of its task.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        else
            startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Overwrites the main database with the bundled asset for the device language, writing to the
     * databases directory under dbFileName, so onHandleIntent must set that field first. For
     * example, a "de" locale reads de/main.sqlite and a "pl" locale reads en/main.sqlite. An
     * IOException is only reported as an analytics event.
     */
    public void copyDatabaseFromAssets() {
        try {
            String dbPath = getDatabasePath("user_db.sqlite").getParent();

            // Bundled databases exist only for these languages, others fall back to English
            String folder = "en/";
            String language = Locale.getDefault().getLanguage();
            if(language.equals("ru") || language.equals("de") || language.equals("fr")
                    || language.equals("es") || language.equals("pt") || language.equals("it")
                    || language.equals("ja") || language.equals("zh") || language.equals("ko")){
                folder = Locale.getDefault().getLanguage() + "/";
            }
            InputStream myInput  = getAssets().open(folder + "main.sqlite");
            String outFileName = dbPath + "/" + dbFileName;
            trackEvent("start", "db updater", "copy database to " + outFileName);
            Log.d(tag, "outputFileName= "+ outFileName);
            OutputStream myOutput = new FileOutputStream(outFileName);

            byte[] buffer = new byte[1024];
            int length;
            while ((length = myInput.read(buffer))>0){
                myOutput.write(buffer, 0, length);
            }

            myOutput.flush();
            myOutput.close();
            myInput.close();
        } catch(IOException ex){
            trackEvent("start", "db updater", "copy database IOException");
        }
    }

    /**
     * Sends an analytics event, replacing a null or empty label with "load". The tracker is null
     * until onHandleIntent creates it, so this must not run earlier.
     */
    public void trackEvent(String category, String action, String label){
        String eventLabel = "load";
        if(label != null && !label.isEmpty()) eventLabel = label;
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(eventLabel)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(tag, "onStartCommand");
        // A missing extra leaves newHash null, which later skips storing the hash.
        if(intent != null) newHash = intent.getStringExtra("newHash");
        tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.analytics);
        MyPreferencesManager preferences = new MyPreferencesManager(this);
        trackEvent("start", "db updater", "service is started");

        dbFileName = new Settings().getDbFileNameIfDbNotExisting(this);
        // Both fields hold the same file name: dbFileName names the copy target and dbName opens
        // the tables in that same file.
        dbName = new Settings().getDbFileNameIfDbNotExisting(this);
        File databaseFrom = new File(Environment.getExternalStorageDirectory().getPath() + "/mobotex/main.sqlite");
        UserTable userTable = new UserTable(this);
        userTable.closeDatabase();

        // The destination directory is the one holding user_db.sqlite, that is, the app's
        // databases directory.
        String path = getDatabasePath("user_db.sqlite").getParent();
        File databaseTo = new File(path + "/" + dbFileName);
        if(databaseFrom.exists() && databaseFrom.canRead()){
            if(copyFile(databaseFrom, databaseTo)){
                trackEvent("start", "db updater", "service copy complete");
                Log.d(tag, "Копирование выполнено");
            } else {
                Log.d(tag, "Ошибка копирования");
                trackEvent("start", "db updater", "service copy file error");
                // The new hash is not stored, so the update stays pending and is offered again.
                newHash = null;
            }
        } else {
            Log.d(tag, "Копирование скаченной БД невозможно");
            trackEvent("start", "db updater", "service copy impossible = " + Environment.getExternalStorageDirectory().getPath());
            if(!databaseFrom.exists()){
                trackEvent("start", "db updater", "service copy impossible - from isn't exist!");
            } else if(!databaseFrom.canRead()){
                trackEvent("start", "db updater", "service copy impossible - from can't read!");
            } else if(!databaseTo.canWrite()){
                trackEvent("start", "db updater", "service copy impossible - dbPathFile can't write!");
            }
            // Fallback path: an existing main table is kept as it is; otherwise the asset copy is
            // made and the table is checked again. Every outcome opens the map and returns,
            // skipping cleanup, hash saving and favorites.
            MainMenu mainDatabase = new MainMenu(this, dbName);
            if(mainDatabase.isTableExists()){
                trackEvent("start", "db updater", "service copy impossible, table exist");
                mainDatabase.closeDatabase();
                openEasyMap();
                return;
            } else {
                copyDatabaseFromAssets();
                if(mainDatabase.isTableExists()){
                    trackEvent("start", "db updater", "service copy impossible, copied");
                    mainDatabase.closeDatabase();
                    openEasyMap();
                    return;
                } else {
                    trackEvent("start", "db updater", "service copy impossible, table isn't exist");
                    mainDatabase.closeDatabase();
                    openEasyMap();
                    return;
                }
            }
        }
        // Reached after the external copy whether it worked or not. It deletes every .sqlite file
        // in the folder, including the main.sqlite just read, so a later start takes the fallback
        // path unless a new file appears there.
        File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/mobotex");
        File[] oldFiles = dir.listFiles();
        if(oldFiles != null && oldFiles.length > 0){
            for (File oldFile : oldFiles) {
                if (oldFile.getName().endsWith(".sqlite")) oldFile.delete();
            }
        }
        Log.d(tag, "Выполнили удаление старых файлов");
        // Saving the hash and setting is_db_need_update to 0 is what lets MainStart skip
        // StartActivity on the next launch.
        if(newHash != null && !newHash.equals("")){
            String hashKey = "sqlite_hash_" + new Settings().getAppId(this);
            preferences.saveStringPreferences(hashKey, newHash);
            preferences.saveIntPreferences("is_db_need_update", 0);
        }

        // Runs after the copy, so the favorite flags land in the database now stored under dbName.
        updateFavoriteMarkers();
        preferences.saveIntPreferences("map_setting_type_user", 2);

        Log.d(tag, "Запустили MainActivity");
        openEasyMap();
    }
}
