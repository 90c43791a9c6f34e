/*
 * Loads the marker rows for a contact page from local SQLite tables and returns them keyed in a
 * SparseArray. It first reads a schema version from the version table, then opens the markers
 * table and the user table. The lookup key is chosen in order: a non-empty mapId, then an itemId
 * other than -1, then serverId. A version above 1 fetches the extended column set from the markers
 * table. Every table is closed before the result is returned.
 */
package com.beldario.appid1012.map_module.contact_page;

import android.util.Log;
import android.util.SparseArray;

import com.beldario.appid1012.database.MarkersTable;
import com.beldario.appid1012.database.UserTable;
import com.beldario.appid1012.database.VersionTable;
import com.beldario.appid1012.helper.Settings;

import java.util.HashMap;

public class NormalContactPageActivity extends ContactPageActivity {
    final String LOG_TAG = "NormalContactPageAct";

    @Override
    public void setTag() {
        // Sets the inherited TAG to this class's log tag.
        TAG = LOG_TAG;
    }

    @Override
    public void setActionBarTitle() {

    }

    @Override
    protected SparseArray<HashMap<String, String>> getAllMarkers() {
        // The markers table and the version table open the same database file, named through
        // Settings. UserTable is built from the context alone.
        String dbName = new Settings().getDbFileName(NormalContactPageActivity.this,LOG_TAG);
        MarkersTable markersTable = new MarkersTable(NormalContactPageActivity.this,dbName);
        UserTable userTable = new UserTable(NormalContactPageActivity.this);
        //get version number of the database
        VersionTable versionTable = new VersionTable(NormalContactPageActivity.this,dbName);
        // If the version table is missing, returns null or has no rows, currentVersion keeps its
        // inherited value. That value then decides which column set is read below.
        if(versionTable.isTableExists()){
            SparseArray<HashMap<String,String>> versionCodeArray = versionTable.select(new String[]{"sqlite"});
            if(versionCodeArray != null) {
                if (versionCodeArray.size() != 0) {
                    // Reads the "sqlite" column of the entry stored under key 0; for example "2"
                    // sets currentVersion to 2 and enables the extended columns.
                    String version_number = versionCodeArray.get(0).get("sqlite");
                    currentVersion = Integer.valueOf(version_number);
                }
            }
        }
        // Closed as soon as the version is known, before the marker queries run.
        versionTable.closeDatabase();

        SparseArray<HashMap<String,String>> markerArray;
        // Versions above 1 add contact fields such as address details, opening hours and ratings
        // to the basic fifteen columns.
        if(currentVersion > 1) {
            String [] COLUMN_NAMES = new String [] {"latitude", "longitude", "name",
                    "icon_url", "server_id","more_info_url","favorite","id",
                    "map_id", "author", "gallery_author","gallery","user_point",
            "address","description","tel_ext","website","email","opening_hours",
                        "descriptionAuthor","descriptionUrl","ratingPlus","ratingMinus"};

            // A map id takes priority, so every marker of that map is returned, ordered by id. An
            // empty string counts as absent and falls through to the next key.
            if(mapId != null && !mapId.equals("")) {//select markers
                markerArray = markersTable.select(COLUMN_NAMES, "map_id=?", new String[]{mapId}, null, null, "id", null);
            }else if(itemId != -1) {
                // The user table is always queried with the basic fifteen columns, whatever the
                // version, using itemId as the row id.
                markerArray = userTable.select(new String[]{"latitude", "longitude", "name", "icon_url", "server_id","more_info_url","favorite","id","map_id",
                        "author", "gallery_author","gallery","user_point","address","description"}, "id=?", new String[]{String.valueOf(itemId)}, null, null, "id", null);

            }else{
                // Reached only when there is no map id and itemId is -1; serverId alone selects
                // the marker.
                Log.d(LOG_TAG,"server id = "+serverId);
                markerArray = markersTable.select(COLUMN_NAMES, "server_id=?", new String[]{serverId}, null, null, "id", null);
            }
        }else {//basic columns only
            if(mapId != null && !mapId.equals("")) {//select markers
                markerArray = markersTable.select(new String[]{"latitude", "longitude", "name", "icon_url", "server_id","more_info_url","favorite","id","map_id",
                        "author", "gallery_author","gallery","user_point","address","description"}, "map_id=?", new String[]{mapId}, null, null, "id", null);
            }else if(itemId != -1) {
                markerArray = userTable.select(new String[]{"latitude", "longitude", "name", "icon_url", "server_id","more_info_url","favorite","id","map_id",
                        "author", "gallery_author","gallery","user_point","address","description"}, "id=?", new String[]{String.valueOf(itemId)}, null, null, "id", null);

            }else{
                Log.d(LOG_TAG,"server id = "+serverId);
                markerArray = markersTable.select(new String[]{"latitude", "longitude", "name", "icon_url", "server_id","more_info_url",
                        "favorite","id","map_id", "author", "gallery_author","gallery","user_point","address","description"}, "server_id=?", new String[]{serverId}, null, null, "id", null);
            }
        }

        // Both tables are closed even when the chosen branch used only one of them.
        markersTable.closeDatabase();
        userTable.closeDatabase();

        // Whatever select returned for the chosen key goes straight to the caller.
        return markerArray;
    }

}
