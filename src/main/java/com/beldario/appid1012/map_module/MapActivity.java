/*
 * Loads map markers from the local SQLite databases and shows them as a location-sorted list, with
 * ad placeholders mixed in when ads are enabled. getAllMarkersAsync runs getAllMarkers on a
 * background thread, and getAllMarkers stores its rows in the inherited data field. setMyAdapter
 * then sorts data by the current location through getList and hands the result to a
 * MarkersAdapter. onResume rebuilds that list from the stored lastLocation. The optional textQuery
 * switches the marker query to a name search and toggles the query bar.
 */
package com.beldario.appid1012.map_module;

import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;

import com.google.android.gms.maps.GoogleMap;
import com.beldario.appid1012.R;
import com.beldario.appid1012.database.MarkersTable;
import com.beldario.appid1012.database.UserTable;
import com.beldario.appid1012.database.VersionTable;
import com.beldario.appid1012.helper.Settings;
import com.beldario.appid1012.promo.AdManager;

import java.util.HashMap;

public class MapActivity extends SuperMapActivity {

    final String LOG_TAG = "MapActivity";
    /**
     * The constructor copies this into the inherited mapType, so the parent sees the type before
     * any lifecycle callback runs.
     */
    public final String MAP_TYPE = "Normal";
    protected MarkersAdapter markersAdapter;
    public String textQuery = null;

    /**
     * setMyAdapter stores this so onResume can re-sort without a new fix. It stays null until the
     * first setMyAdapter call.
     */
    protected Location lastLocation;

    public MapActivity() {
        mapType = MAP_TYPE;
    }

    @Override
    public void setTag() {
        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        // A "title" extra on the launching intent overrides the tag. Without it the tag falls back
        // to LOG_TAG.
        if (title != null){
            TAG=title;
        }else {
            TAG = LOG_TAG;
        }
    }

    @Override
    public void setActionBarTitle() {

    }

    // retrieve sqlite data
    @Override
    protected SparseArray<HashMap<String, String>> getAllMarkers() {
        boolean isTextQueryExists = false;

        // set visibility, on the UI thread: getAllMarkersAsync calls this from a background thread
        final String shownQuery = textQuery;
        if (textQuery != null && !textQuery.equals("")) {
            isTextQueryExists = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (textQueryTv != null && textQueryLayout != null) {
                        textQueryTv.setText(shownQuery);
                        textQueryLayout.setVisibility(View.VISIBLE);
                        textQueryLayout.bringToFront();
                    }
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (textQueryLayout != null) {
                        textQueryLayout.setVisibility(View.GONE);
                    }
                }
            });
        }

        // get version
        Settings settings = new Settings();
        String dbName = settings.getDbFileName(MapActivity.this, LOG_TAG);
        VersionTable versionTable = new VersionTable(MapActivity.this, dbName);
        int versionNumber = 0;
        // versionNumber stays 0 when the version table is missing or has no rows. In that case the
        // older, shorter column list below is used.
        if (versionTable.isTableExists()) {
            SparseArray<HashMap<String, String>> version = versionTable.select(new String[]{"sqlite"});
            if (version != null && version.size() != 0) {
                HashMap<String, String> map = version.get(0);
                String sqliteVersion = map.get("sqlite");
                versionNumber = Integer.valueOf(sqliteVersion);
            }
        }
        versionTable.closeDatabase();
        String[] versionedColumns;
        // Only versionedColumns, the list used for the server_id lookup in the markers table,
        // depends on the version. Above 1 it adds descriptionAuthor, website, ratingPlus,
        // ratingMinus and author.
        if (versionNumber > 1) {
            versionedColumns = new String[]{"latitude", "longitude", "name",
                    "icon_url", "server_id", "more_info_url", "favorite",
                    "id", "map_id", "map_name", "descriptionAuthor",
                    "website", "ratingPlus", "ratingMinus", "author"};
        } else {
            sendEvent("errors", "user db version", "<=1");
            versionedColumns = new String[]{"latitude", "longitude", "name",
                    "icon_url", "server_id", "more_info_url", "favorite",
                    "id", "map_id", "map_name"};
        }
        MarkersTable markersTable = new MarkersTable(MapActivity.this, dbName);
        UserTable userTable = new UserTable(MapActivity.this);

        String[] select = new String[]{"latitude", "longitude", "name",
                "icon_url", "server_id", "more_info_url", "favorite",
                "id", "map_id", "map_name", "recommended",
                "description"};

        // Exactly one mode applies, in this order: a single marker by serverIdTemp, then a name
        // search within mapId, then every marker of mapId.
        if (serverIdTemp != null) {
            data = userTable.select(select, "server_id=?", new String[]{serverIdTemp}, null, null, "id", null);
            // The user table is tried first. The markers table is queried only when the user table
            // returns no rows for that server_id.
            if (data.size() == 0) {
                data = markersTable.select(versionedColumns, "server_id=?", new String[]{serverIdTemp}, null, null, "id", null);
            }
        } else if (isTextQueryExists) {
            // The first letter is upper-cased so both spellings are matched. For example, "cafe"
            // gives LIKE patterns %cafe% and %Cafe%, both limited to the current mapId.
            String capitalizedQuery = textQuery.substring(0, 1).toUpperCase() + textQuery.substring(1);
            data = markersTable.select(select, "map_id=? AND (name LIKE ? OR name LIKE ?)"
                    , new String[]{mapId, "%" + textQuery + "%", "%" + capitalizedQuery + "%"}, null, null, "id", null);
        } else {
            data = markersTable.select(select, "map_id=?", new String[]{mapId}, null, null, "id", null);
            if(data.size() == 0)
                sendEvent("errors", "no points in category", new Settings().getAppId(this));
        }
        // Both tables are closed only after the query. The rows stay in the shared data field,
        // which setMyAdapter and getList read later.
        markersTable.closeDatabase();
        userTable.closeDatabase();
        return data;
    }

    @Override
    protected void showInfoWindow(HashMap<String, String> marker, View v, GoogleMap googleMap) {
        if (infoWindowHelper != null) {
            infoWindowHelper.showInfoWindow(marker, v, googleMap);
        }

    }

    @Override
    protected void hideInfoWindow() {
        if (infoWindowHelper != null) {
            infoWindowHelper.hideInfoWindow();
        }
    }

    @Override
    protected void setMyAdapter(Location location, CircleView circleView, CircleSmallView circleSmallView) {
        this.lastLocation = location;
        // With no rows, neither the circles nor the adapter change, so the list keeps whatever it
        // showed before.
        if (data != null && data.size() > 0) {
            hideCircles();
            showBigCircle(1);
            if (lv != null) {
                markersAdapter = new MarkersAdapter(MapActivity.this, getList(location), circleView, circleSmallView);
                lv.setAdapter(markersAdapter);
            }
        }
    }

    // sort data by location, interleaving ad slots when ads are enabled
    private MarkersSorted[] getList(Location location) {
        // shouldShowAds is checked on every call, so each rebuild, including the one in onResume,
        // picks up the current ad setting.
        MarkersSorted[] markersSorted = mapHelper.sortData(location, data);
        AdManager adManager = new AdManager();
        MarkersSorted[] markersWithAds = null;
        if (adManager.shouldShowAds(MapActivity.this, myPreferencesManager)) {
            markersWithAds = getListWithAds(markersSorted);
        }
        return markersWithAds != null ? markersWithAds : markersSorted;
    }

    // every 7th slot, starting at 0, holds an empty ad placeholder
    private MarkersSorted[] getListWithAds(MarkersSorted[] markersSorted) {
        int divider = 7;
        // The count is sized so every run of six markers gets one leading ad slot. For example, 14
        // markers give (14 + 2) / 7 + 1 = 3 ads and an array of 17: ads at 0, 7 and 14, markers
        // 0–5, 6–11 and 12–13 between them. Zero markers give a single ad slot.
        int adsCounter = (markersSorted.length + markersSorted.length / divider) / divider + 1;
        int arraySize = markersSorted.length + adsCounter;
        Log.d(LOG_TAG, "adsCounter = " + adsCounter);
        Log.d(LOG_TAG, "arraySize = " + arraySize);
        Log.d(LOG_TAG, "markersSorted.length = " + markersSorted.length);
        MarkersSorted[] markersWithAds = new MarkersSorted[arraySize];
        int offset = 0;
        for (int i = 0; i < markersWithAds.length; i++) {
            // offset counts the ad slots placed so far, so i - offset maps each remaining slot
            // back to the next unplaced marker.
            if (i % divider == 0 && adsCounter != 0) {
                markersWithAds[i] = new MarkersSorted(null, 0, false);
                offset++;
                adsCounter--;
                Log.d(LOG_TAG, "adsCounter = " + adsCounter);
                Log.d(LOG_TAG, "offset = " + offset);
            } else {
                Log.d(LOG_TAG, "i = " + i);
                markersWithAds[i] = markersSorted[i - offset];
            }
        }

        return markersWithAds;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.map_listview, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnVal = true;
        switch (item.getItemId()) {
            // Only the search item is handled here. It opens the text query dialog, and every
            // other item goes to the parent.
            case R.id.map_favorite_list_action_bar_search:
                showTextQueryDialog();
                break;
            default:
                returnVal = super.onOptionsItemSelected(item);
                break;
        }
        return returnVal;
    }

    @Override
    protected BaseAdapter getMarkersAdapter() {
        return markersAdapter;
    }

    // run sql request in another thread
    @Override
    protected void getAllMarkersAsync() {
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // The result is not passed back through the task. getAllMarkers fills the shared
                // data field, which onPostExecute's refresh then reads on the UI thread.
                getAllMarkers();
                try {
                    // onPostExecute therefore runs at least half a second after the query ends. An
                    // interrupt only ends the wait early.
                    Thread.sleep(500);
                } catch (InterruptedException ignored) {
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void _void) {
                // The empty-list text is rechecked only when the list fragment is showing.
                if (mapListViewFragment != null && mapListViewFragment.isVisible()) {
                    mapListViewFragment.checkNoItemsText();
                }
                refreshAllPossibleFragments(false, false);
            }
        };
        // From Honeycomb on, plain execute() runs tasks one at a time. The thread pool lets this
        // query run alongside other tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        } else {
            asyncTask.execute();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "onResume");
        // The adapter exists only after setMyAdapter has run with data, so a first resume does
        // nothing here.
        if (this.markersAdapter != null) {
            this.markersAdapter.refreshListView(getList(lastLocation));
        }
    }

}
