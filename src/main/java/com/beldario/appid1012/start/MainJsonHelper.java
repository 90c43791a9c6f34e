/*
 * Loads the start-up configuration as a JSON object and applies it to the app. loadMainJson first
 * reads the copy cached in the app's files directory. If that fails and the stored sqlite hash is
 * empty, it parses a bundled asset chosen by device language. parseMainJson takes the result,
 * writes it back to the cache file and copies its fields into preferences and into fields of the
 * StartActivity (maps, accountVersion, mapIntent extras, newSqliteHash, expectedFileSize). It then
 * compares the old and new sqlite hashes to choose between a download prompt, a local database
 * setup and going straight to the main screen.
 */
package com.beldario.appid1012.start;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.google.gson.Gson;
import com.beldario.appid1012.R;
import com.beldario.appid1012.database.MainMenu;
import com.beldario.appid1012.display.TitleColorStore;
import com.beldario.appid1012.helper.MyPreferencesManager;
import com.beldario.appid1012.helper.Settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

import org.json.simple.parser.ParseException;
import org.apache.commons.io.FileUtils;

/**
 * Works only through the StartActivity passed in, whose preferences, flags and navigation methods
 * it reads and drives.
 */
public class MainJsonHelper {
    final String tag = "MainJsonHelper";
    StartActivity activity;
    /**
     * Holds the first-install download prompt so that its own button handlers can dismiss it; it
     * is assigned only in that branch of parseMainJson.
     */
    AlertDialog dialog;

    public MainJsonHelper(StartActivity activity) {
        this.activity = activity;
    }

    /**
     * One cache file per appId; saveMainJsonFile and readMainJsonFile both use this path, so what
     * parseMainJson writes is what the next loadMainJson reads.
     */
    private File getMainJsonFile() {
        return new File(activity.getFilesDir(), "acmemaps/data/main_json_" + activity.appId);
    }

    /**
     * A write failure is only logged, so the next start simply finds the older cache or none.
     */
    private void saveMainJsonFile(String mainJSONString) {
// create a File object for the output file
        File outputFile = getMainJsonFile();
        try {
            // The commons-io call creates missing parent directories, and this overload without a
            // charset uses the platform default encoding.
            FileUtils.writeStringToFile(outputFile,mainJSONString);
        } catch (IOException e) {
            Log.d(tag,"File write failed: " + e.toString());
        }

    }

    /**
     * Returns null when the file is missing or unreadable, or when its text does not parse,
     * because the ParseException is swallowed and mainJson keeps its initial null.
     */
    private Object readMainJsonFile(){
        Object mainJson = null;

        String result = "";
        try {
        File file = getMainJsonFile();
            result = FileUtils.readFileToString(file);
        } catch (IOException e) {
            Log.d(tag,"File read failed: " + e.toString());
            return null;
        }
        org.json.simple.parser.JSONParser parser = new org.json.simple.parser.JSONParser();

        try {
            mainJson = parser.parse(result);
        } catch (ParseException e) {}

        return mainJson;
    }

    /**
     * Makes sure a usable local database exists. The first check copies the bundled database when
     * its table is absent. The second check confirms that the copy worked: on success the app goes
     * to the main screen, otherwise the activity's own prepareDatabase takes over. The database is
     * closed afterwards in both cases.
     */
    final void prepareDatabase()
    {
        MainMenu db = new MainMenu(activity, new Settings().getDbFileName(activity, tag)); //задаем путь к БД

        if (!db.isTableExistsWithoutCreating()) {
            db.copyDatabaseFromAsset();
        }

        if (db.isTableExistsWithoutCreating()) {
            activity.logFlurryEvent("start","main json","db exist, copied");

            activity.goToMainScreen();
        } else {
            activity.prepareDatabase();
        }
        db.closeDatabase();
    }

    /**
     * Used by parseMainJson to decide whether to offer the first database download or to fall back
     * to the bundled database.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Only a connected network counts.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * The result is the cached object when it parses. Otherwise it is the bundled asset's object,
     * but only when the stored sqlite hash is empty. In every other case the result is null, and
     * passing that null to parseMainJson leads to activity.prepareDatabase.
     */
    public Object loadMainJson(){
        activity.logFlurryEvent("start","main json","finish download success object==null");

        Object mainJson = readMainJsonFile();

        // A cached object that parses is returned as is, without checking the stored hash.
        if(mainJson!=null){

        }else {
            // An empty stored hash means no database data has been recorded yet, and only then is
            // the bundled placeholder JSON used.
            if (activity.preferences.loadStringPreferences(activity.sqliteHashKey).equals("")) {
                activity.logFlurryEvent("start", "main json", "finish download success object==null no data");

                BufferedReader reader = null;
                try {
                  //Открываем наш же файл плейсхолдера и читаем оттуда
                    //проверяемй язык и грузим бандл для него
                    String lang = Locale.getDefault().getLanguage();
                    // Nine languages have their own asset folder and every other language falls
                    // back to English. For example, "de" reads "de/main_json.txt" and "pl" reads
                    // "en/main_json.txt".
                    if (lang.equals("ru") || lang.equals("de") || lang.equals("fr") || lang.equals("es") || lang.equals("pt") || lang.equals("it") || lang.equals("ja") || lang.equals("zh") || lang.equals("ko")) {
                        lang = lang + "/main_json.txt";
                    } else {
                        lang = "en" + "/main_json.txt";
                    }
                    InputStream is = activity.getAssets().open(lang);
                    reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

                    StringBuilder builder = new StringBuilder();

                    String line = "";
                    // Line breaks are dropped while joining lines. This leaves valid JSON
                    // unchanged, because raw line breaks can only appear there as whitespace
                    // between tokens.
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }

                    String jsonString = builder.toString();

                    org.json.simple.parser.JSONParser parser = new org.json.simple.parser.JSONParser();
                    mainJson = parser.parse(jsonString);
                } catch (IOException e) {
                    Log.d(tag, "IOException");
                    activity.logFlurryEvent("start", "main json", "finish download success object==null IOException");
                    // On read or parse failure mainJson is still null, so the caller gets null.
                    return mainJson;
                }
                catch (ParseException e) {
                    Log.d(tag, "ParseException");
                    activity.logFlurryEvent("start", "main json", "finish download success object==null ParseException");
                    return mainJson;
                }
                finally {
                    // Runs on every path, including the early returns above; if the asset could
                    // not be opened, reader is still null and there is nothing to close.
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            Log.d(tag, "IOException 2");
                            activity.logFlurryEvent("start", "main json", "finish download object==null success IOException 2");
                        }
                    }
                }
            }else{
                activity.logFlurryEvent("start", "main json", "finish download success object==null have data");
                Log.d("MainJsonHelper",   "finish download success object==null have data");
            }
        }
        return mainJson;
    }

    /**
     * A null argument only hands control to activity.prepareDatabase. An object argument is
     * cached, applied field by field and then drives navigation, but only when both "active" and
     * "show_map" are present.
     */
    public void parseMainJson(Object mainJson){
        if(mainJson != null){
            Log.d("MainJsonHelper", "parseMainJson, obj!=null");
            activity.logFlurryEvent("start","main json","parse object!=null");
            // The top-level JSON value must be an object; the cast fails for an array.
            org.json.simple.JSONObject jobj = (org.json.simple.JSONObject) mainJson;
            String mainJSONString = jobj.toJSONString();
            // The re-serialized object is written to the cache so that the next loadMainJson reads
            // this version.
            saveMainJsonFile(mainJSONString);

            MyPreferencesManager preferences = activity.preferences;

            // Becomes null when the JSON has no "maps" key.
            activity.maps = (org.json.simple.JSONArray) jobj.get("maps");

            // The loader is a process-wide singleton, so it is initialised only once and later
            // calls reuse it.
            ImageLoader imageLoader = ImageLoader.getInstance();
            if (!imageLoader.isInited()) {
                imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
            }

            DisplayImageOptions defaultDisplayImageOptions =
                    new DisplayImageOptions.Builder()
                            .cacheOnDisk(true)
                            .build();

            // This view is never added to a layout. The displayImage call below therefore only
            // loads the banner through the loader, whose options allow caching on disk.
            ImageView headerImageView = new ImageView(activity);

            int currentAccountVersion = preferences.loadIntPreferences("account_version");
            Object value = jobj.get("account_version");
            if (value != null) {
                // A non-numeric account_version throws NumberFormatException; a missing one leaves
                // accountVersion unchanged.
                activity.accountVersion = Integer.valueOf(value.toString());
            }
            // A stored value of 0 is treated as the first run and records the current version. The
            // stored value is written only here, so later versions are always compared against
            // that first stored value.
            if (currentAccountVersion == 0) {
                preferences.saveIntPreferences("account_version", activity.accountVersion);
            } else {
                // For example, stored 3 and JSON 4 puts update_url and 4 into mapIntent. When the
                // version rises, the JSON must contain update_url.
                if (activity.accountVersion >
                        currentAccountVersion) {

                    String update_url = jobj.get("update_url").toString();

                    activity.mapIntent.putExtra("update_url", update_url);
                    activity.mapIntent.putExtra("account_version", activity.accountVersion);
                }
            }

            // The string form is compared, so both "1" and the number 1 store 1 and any other
            // value stores 0; an absent key leaves the preference unchanged.
            value = jobj.get("isset_routers");
            if (value != null) {
                if (value.toString().equals("1")) {
                    preferences.saveIntPreferences("is_have_guide", 1);
                } else {
                    preferences.saveIntPreferences("is_have_guide", 0);
                }
            }


            value = jobj.get("banner_author");
            if (value != null) {
                preferences.saveStringPreferences("banner_author", value.toString());
            }

            // The JSON key banner_url is stored under the preference key "top_banner_url".
            value = jobj.get("banner_url");
            if (value != null) {
                preferences.saveStringPreferences("top_banner_url", value.toString());
                imageLoader.displayImage(value.toString(), headerImageView, defaultDisplayImageOptions);
            }

            value = jobj.get("default_language");
            if (value != null) {
                preferences.saveStringPreferences("start_default_language", value.toString());
            }

            // Corners map to sides: left-up to left, left-down to bottom, right-down to right and
            // right-up to top. Each missing corner leaves its stored value unchanged.
            value = jobj.get("map_borders");
            if (value != null) {
                org.json.simple.JSONObject mapBorders = (org.json.simple.JSONObject) value;
                value = mapBorders.get("ca_left_up");
                if (value != null) {
                    preferences.saveStringPreferences("map_border_left", value.toString());
                }
                value = mapBorders.get("ca_left_down");
                if (value != null) {
                    preferences.saveStringPreferences("map_border_bottom", value.toString());
                }
                value = mapBorders.get("ca_right_down");
                if (value != null) {
                    preferences.saveStringPreferences("map_border_right", value.toString());
                }
                value = mapBorders.get("ca_right_up");
                if (value != null) {
                    preferences.saveStringPreferences("map_border_top", value.toString());
                }
            }

            // Null entries are skipped, missing text fields become "" and a missing or non-numeric
            // type stays 0. For example, type "2" gives 2 and "abc" gives 0.
            value = jobj.get("pop_up_items");
            if (value != null) {
                org.json.simple.JSONArray items = (org.json.simple.JSONArray) value;
                ArrayList<AppItem> appItems = new ArrayList<AppItem>();
                for (int i = 0; i < items.size(); i++) {
                    org.json.simple.JSONObject item = (org.json.simple.JSONObject) items.get(i);

                    if (item != null) {
                        String title = "";
                        String subtitle = "";
                        String uri = "";
                        int type = 0;

                        if (item.get("title") != null) {
                            title = item.get("title").toString();
                        }
                        if (item.get("subtitle") != null) {
                            subtitle = item.get("subtitle").toString();
                        }
                        if (item.get("uri") != null) {
                            uri = item.get("uri").toString();
                        }
                        if (item.get("type") != null) {
                            try {
                                type = Integer.valueOf(item.get("type").toString());
                            }catch (NumberFormatException e){}
                        }
                        appItems.add(new AppItem(title, subtitle, uri, type, 0));
                    }
                }

                // The list is stored as Gson JSON in the default SharedPreferences, not through
                // MyPreferencesManager.
                saveListPreference(appItems, "pop_up_items");
            }

            // Parsed the same way as pop_up_items, but saved under the preference key
            // "pop_game_items".
            value = jobj.get("pop_up_game_items");
            if (value != null) {
                org.json.simple.JSONArray items = (org.json.simple.JSONArray) value;
                ArrayList<AppItem> appItems = new ArrayList<AppItem>();
                for (int i = 0; i < items.size(); i++) {
                    org.json.simple.JSONObject item = (org.json.simple.JSONObject) items.get(i);

                    if (item != null) {
                        String title = "";
                        String subtitle = "";
                        String uri = "";
                        int type = 0;

                        if (item.get("title") != null) {
                            title = item.get("title").toString();
                        }
                        if (item.get("subtitle") != null) {
                            subtitle = item.get("subtitle").toString();
                        }
                        if (item.get("uri") != null) {
                            uri = item.get("uri").toString();
                        }
                        if (item.get("type") != null) {
                            try {
                                type = Integer.valueOf(item.get("type").toString());
                            }catch (NumberFormatException e){}
                        }
                        appItems.add(new AppItem(title, subtitle, uri, type, 0));
                    }
                }

                saveListPreference(appItems, "pop_game_items");
            }
            Object active = jobj.get("active");
            Object showMap = jobj.get("show_map");
            Object navbarBackground = jobj.get("navbar_background");
            // The "" defaults mean that without an offlineMap entry the six offline map
            // preferences below are stored as "".
            Object
                    offlineMapUrl = "",
                    offlineMapName = "",
                    offlineMapFileSize = "",
                    offlineMapUrlVector = "",
                    offlineMapNameVector = "",
                    offlineMapFileSizeVector = "";
            Object offlineMap = jobj.get("offlineMap");
            // An empty-string offlineMap counts as absent; any other value must be a JSON object
            // for the casts below.
            if (offlineMap != null && !offlineMap.equals("")) {
                // Stored at once, even when the later block guarded by active and show_map does
                // not run.
                Object fileSizeV2 = ((org.json.simple.JSONObject) offlineMap).get("fileSize_v2");
                if(fileSizeV2 != null){
                    preferences.saveStringPreferences("offline_map_file_size_v2", fileSizeV2.toString());
                }
                // Any of the first three keys missing in the offline map object leaves a null
                // here, and the matching toString below throws; missing vector keys are stored
                // as "".
                offlineMapUrl = ((org.json.simple.JSONObject) offlineMap).get("url");
                offlineMapName = ((org.json.simple.JSONObject) offlineMap).get("name");
                offlineMapFileSize = ((org.json.simple.JSONObject) offlineMap).get("fileSize");

                offlineMapUrlVector = ((org.json.simple.JSONObject) offlineMap).get("vector_url");
                offlineMapNameVector = ((org.json.simple.JSONObject) offlineMap).get("vector_name");
                offlineMapFileSizeVector = ((org.json.simple.JSONObject) offlineMap).get("vector_fileSize");
            }

            // Everything from here on, including the database decision, needs both keys. Without
            // them the method returns without calling any navigation method of the activity.
            if (active != null && showMap != null) {
                preferences.saveStringPreferences("active", active.toString());
                preferences.saveStringPreferences("show_map", showMap.toString());
                preferences.saveStringPreferences("offline_map_url", offlineMapUrl.toString());
                preferences.saveStringPreferences("offline_map_name", offlineMapName.toString());
                preferences.saveStringPreferences("offline_map_file_size", offlineMapFileSize.toString());

                preferences.saveStringPreferences("offline_map_url_vector", offlineMapUrlVector == null ? "" : offlineMapUrlVector.toString());
                preferences.saveStringPreferences("offline_map_name_vector", offlineMapNameVector == null ? "" : offlineMapNameVector.toString());
                preferences.saveStringPreferences("offline_map_file_size_vector", offlineMapFileSizeVector == null ? "" : offlineMapFileSizeVector.toString());

                Object latitudeCenter = jobj.get("latitude_center");
                Object longitudeCenter = jobj.get("longitude_center");


                // Both centre coordinates must be present at this point, since toString is called
                // on them directly.
                preferences.saveStringPreferences("latitude_center", latitudeCenter.toString());
                preferences.saveStringPreferences("longitude_center", longitudeCenter.toString());

                TitleColorStore titleColorStore = new TitleColorStore(activity);
                titleColorStore.setTitleColor(TitleColorStore.colorFromList(navbarBackground, 255));

                // These three keys are required, while the ad ids that follow are optional and
                // keep their previous stored values when absent.
                preferences.saveStringPreferences("is_offline_map_paid", jobj.get("is_offline_map_paid").toString());
                preferences.saveStringPreferences("is_show_ads", jobj.get("is_show_ads").toString());
                preferences.saveStringPreferences("admob_number", jobj.get("admob_number").toString());

                value = jobj.get("admob_number_banner");
                if (value != null) {
                    preferences.saveStringPreferences("admob_number_banner", value.toString());
                }
                value = jobj.get("admob_number_banner_guide");
                if (value != null) {
                    preferences.saveStringPreferences("admob_number_banner_guide", value.toString());
                }
                value = jobj.get("admob_number_guide");
                if (value != null) {
                    preferences.saveStringPreferences("admob_number_guide", value.toString());
                }
                // The JSON keys native_offline and native_guide are stored with an "admob_number_"
                // prefix.
                value = jobj.get("native_offline");
                if (value != null) {
                    preferences.saveStringPreferences("admob_number_native_offline", value.toString());
                }
                value = jobj.get("native_guide");
                if (value != null) {
                    preferences.saveStringPreferences("admob_number_native_guide", value.toString());
                }

                // Must be present and an integer in text form; for example "2" is stored as 2.
                int mapSettingTypeServer = Integer.valueOf(jobj.get("map_setting_type_server").toString());
                preferences.saveIntPreferences("map_setting_type_server", mapSettingTypeServer);

                value = jobj.get("public_key");
                if (value != null) {
                    preferences.saveStringPreferences("public_key", value.toString());
                }

                // The old hash must be read before the new one replaces newSqliteHash so the two can
                // be compared below.
                String oldHash = preferences.loadStringPreferences(activity.sqliteHashKey);

                // Required; the new hash is kept on the activity, not in preferences, so it is not
                // saved at this point.
                activity.newSqliteHash = jobj.get("sqlite_hash").toString();
                value = jobj.get("sqlite_size");
                // Optional; "12.5" gives 12.5f, while an absent or empty value keeps whatever
                // expectedFileSize already held.
                if (value != null && !value.equals("")) {
                    activity.expectedFileSize = Float.valueOf(value.toString());
                }

                String sqliteFile = jobj.get("sqlite").toString();
                // An empty old hash or a changed hash marks the database for update. For example,
                // old "a1" and new "b2" sets the flag, while equal hashes take the else branch to
                // the main screen.
                if (oldHash.equals("") || !oldHash.equals(activity.newSqliteHash)) {
                    preferences.saveIntPreferences("is_db_need_update", 1);

                    // While launchStarted is set, only the update flag is saved and no dialog or
                    // navigation happens here.
                    if (!activity.launchStarted) {
                        // A download is only possible with a non-zero size and a non-empty sqlite
                        // reference; without them the activity prepares the database itself.
                        if (activity.expectedFileSize != 0 && !sqliteFile.equals("")) {
                            // A non-empty old hash means a database was used before. The user is
                            // offered the new one, and cancelling keeps the current one and opens
                            // the main screen.
                            if (!oldHash.equals("")) {
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

                                // set dialog message
                                alertDialogBuilder
                                        .setMessage(activity.getString(R.string.database_available_for_use))
                                        .setCancelable(false)
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                // sqliteFile is captured by the anonymous listener,
                                                // which is why it must not be reassigned.
                                                activity.startDbDownload(activity.expectedFileSize, sqliteFile);
                                            }
                                        })
                                        .setNegativeButton(activity.getString(R.string.default_cancel), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                activity.goToMainScreen();
                                            }
                                        });

                                // create alert dialog
                                AlertDialog alertDialog = alertDialogBuilder.create();

                                // show it
                                alertDialog.show();
                            } else {
                                // On a first install the download is offered only when a connected
                                // network exists. Without one, or when the user skips, the bundled
                                // database path in prepareDatabase is used.
                                if (isNetworkAvailable()) {
                                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

                                    // set dialog message
                                    alertDialogBuilder
                                            .setMessage(activity.getString(R.string.download_poi))
                                            .setCancelable(false)
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {
                                                    // The field was assigned by show() before any click
                                                    // can arrive, so it refers to this dialog.
                                                    MainJsonHelper.this.dialog.dismiss();
                                                    activity.startDbDownload(activity.expectedFileSize, sqliteFile);
                                                }
                                            })
                                            .setNegativeButton(activity.getString(R.string.start_skip_button), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    MainJsonHelper.this.dialog.dismiss();
                                                    // Skipping falls back to copying the bundled
                                                    // database.
                                                    prepareDatabase();
                                                }
                                            });

                                    // show it
                                    dialog = alertDialogBuilder.show();
                                } else {
                                    prepareDatabase();
                                }
                            }
                        } else {
                            activity.prepareDatabase();
                        }
                    }
                } else {
                    if (!activity.launchStarted) {
                        Log.d(tag, "Update dont'n need");

                        activity.goToMainScreen();
                    }
                }
            }
        } else {
            activity.logFlurryEvent("start","main json","parse object==null");
            Log.d("MainJsonHelper", "parseMainJson, obj==null");
           activity.prepareDatabase();
        }



    }

    /**
     * Gson turns the list into a JSON array string, so an empty list is stored as "[]". apply()
     * commits to memory at once and writes to disk in the background.
     */
    public void saveListPreference(ArrayList<AppItem>list,String key){
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        final SharedPreferences.Editor editor = prefs.edit();
        final Gson gson=new Gson();
        final String json=gson.toJson(list);
        editor.putString(key,json);
        editor.apply();
    }
}
