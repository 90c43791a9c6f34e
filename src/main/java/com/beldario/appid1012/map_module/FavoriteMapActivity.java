/*
 * Map screen for favorites. getAllMarkers supplies either two route endpoints or the favorite rows
 * from the user table, and setMyAdapter lists them through mapHelper.sortData with the given
 * location. A routing result (request 174) starts a background thread that waits for the OSM
 * fragment, stores start and end in routingData and starts the route. After that, getAllMarkers
 * returns only those two points. A successful SAVE_POINT_IN_ROUTE result and every onResume
 * re-sort the current data into the existing adapter.
 */
package com.beldario.appid1012.map_module;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;

import com.google.android.gms.maps.GoogleMap;
import com.beldario.appid1012.R;
import com.beldario.appid1012.database.DbManager;
import com.beldario.appid1012.database.UserTable;
import com.beldario.appid1012.helper.MyPreferencesManager;
import com.beldario.appid1012.helper.Settings;
import com.beldario.appid1012.helper.TipTabActivity;
import com.beldario.appid1012.preferences.SettingsActivity;

import java.util.HashMap;

public class FavoriteMapActivity extends SuperMapActivity {
    public final int SAVE_POINT_IN_ROUTE = 5444;
    private FavoritesMarkersAdapter markersAdapter;

    final String LOG_TAG = "FavoriteMapActivity";
    private Location lastLocation;
    public final String MAP_TYPE = "Editable";
    /**
     * Holds exactly two entries, start then end, once a route has been requested; with any other
     * size the favorites query is used.
     */
    SparseArray<HashMap<String, String>> routingData = new SparseArray<>();

    public FavoriteMapActivity() {
        super();
        // mapType is set during construction, so it is already in place when onCreate runs.
        mapType = MAP_TYPE;
    }


    /**
     * The tip screen opens only when no route is showing and the stored tip_tab_key_map flag is 0.
     * tip_key is passed to TipTabActivity as 2.
     */
    private void showTip() {
        if (!isRoutingShow) {
            MyPreferencesManager myPreferencesManager = new MyPreferencesManager(this);
            int flag = myPreferencesManager.loadIntPreferences("tip_tab_key_map");

            if (flag == 0) {
                Intent intent = new Intent(this, TipTabActivity.class);
                intent.putExtra("tip_key", TipTabActivity.MAP);
                startActivity(intent);
            }
        }
    }

    @Override
    protected SparseArray<HashMap<String, String>> getAllMarkers() {
        if (routingData.size() == 2) {
            // A complete route pair replaces the marker set entirely, and data now refers to
            // routingData itself.
            data = routingData;
        } else {
            DbManager dbManager = new UserTable(this);
            String[] selectFields = new String[]{"latitude", "longitude", "name", "icon_url", "server_id", "more_info_url", "favorite", "id",
                    "map_id", "map_name", "description"};
            String appId = new Settings().getAppId(this);

            // From user-table version 5 with a non-empty app id, rows whose app_id is null or
            // matches are included. Older tables or an empty id fall back to all flagged rows.
            if (dbManager.getVersion() >= 5) {
                if (!appId.equals("")) {
                    data = dbManager.select(selectFields, "favorite=? AND (app_id is null OR app_id=?)", new String[]{"1", appId}, null, null, "id", null);
                } else {
                    data = dbManager.select(selectFields, "favorite=?", new String[]{"1"}, null, null, "id", null);
                }
            } else {
                data = dbManager.select(selectFields, "favorite=?", new String[]{"1"}, null, null, "id", null);
            }

            // The point of the last long press on a map (fromLongClickServerId) adds one extra
            // row, looked up by server_id whatever its favorite flag, stored at key data.size().
            // For example, with 4 favorites at keys 0 to 3, it lands at key 4.
            if (fromLongClickServerId != null) {
                SparseArray<HashMap<String, String>> selectedMap = dbManager.select(selectFields, "server_id=?", new String[]{fromLongClickServerId}, null, null, "id", null);
                if (selectedMap.size() > 0) {
                    data.append(data.size(), selectedMap.get(0));
                }
            }
            dbManager.closeDatabase();
            // The activation event fires when at least three markers, counting the appended one,
            // were loaded.
            if (data.size() >= 3) {
                sendEvent("activation", "favorite", "load");
            }
        }

        return data;

    }

    @Override
    protected void getAllMarkersAsync() {

    }

    @Override
    protected BaseAdapter getMarkersAdapter() {
        return markersAdapter;
    }

    @Override
    protected void hideInfoWindow() {
        if (infoWindowHelper != null) {
            infoWindowHelper.hideInfoWindow();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(LOG_TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (requestCode == SAVE_POINT_IN_ROUTE) {
            if (resultCode == Activity.RESULT_OK) {
                // Re-sorts the current data around lastLocation, which setMyAdapter recorded.
                markersAdapter.refreshListView(mapHelper.sortData(lastLocation, this.data));

            }
        } else if (requestCode == ROUTING_REQUEST) { // routing request
            // Without RESULT_OK, or without the OSM fragment, the routing result is ignored.
            if (resultCode == Activity.RESULT_OK)

                if (mapOsmForgeFragment != null) {
                    final Intent intent = data;
                    // Graph loading starts on the calling thread with the chosen routing type; the
                    // thread below then polls isReady.
                    mapOsmForgeFragment.loadGraphStorage(data.getStringExtra("routingType"));
                    new Thread() {
                        // Counts one-second waits. After 7 waits the loop stops and routing goes
                        // ahead anyway; an interrupt abandons the route altogether.
                        int seconds = 0;

                        @Override
                        public void run() {
                            // wait up to 7 seconds for the map fragment to become ready
                            while (!mapOsmForgeFragment.isReady()) {
                                if (seconds >= 7) {
                                    break;
                                }
                                try {
                                    sleep(1000);
                                    seconds++;
                                } catch (InterruptedException e) {
                                    return;
                                }
                            }

                            final HashMap<String, String> startPoint = new HashMap<>();

                            // Missing coordinates default to 0, and a name is stored only when its
                            // extra is present.
                            final double startLat = intent.getDoubleExtra("startLat", 0);
                            final double startLng = intent.getDoubleExtra("startLng", 0);
                            startPoint.put("latitude", String.valueOf(startLat));
                            startPoint.put("longitude", String.valueOf(startLng));
                            final String startName = intent.getStringExtra("startName");
                            if (startName != null) {
                                startPoint.put("name", startName);
                            }

                            final HashMap<String, String> endPoint = new HashMap<>();

                            final double endLat = intent.getDoubleExtra("endLat", 0);
                            final double endLng = intent.getDoubleExtra("endLng", 0);
                            endPoint.put("latitude", String.valueOf(endLat));
                            endPoint.put("longitude", String.valueOf(endLng));
                            String endName = intent.getStringExtra("endName");
                            if (endName != null) {
                                endPoint.put("name", endName);
                            }
                            // routingData is rewritten on the UI thread, which reads it. Once it holds
                            // both points, getAllMarkers returns them instead of the favorites.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    routingData.clear();
                                    routingData.append(0, startPoint);
                                    routingData.append(1, endPoint);
                                }
                            });

                            mapOsmForgeFragment.readyToRoute(startLat, startLng, endLat, endLng);

                        }
                    }.start();

                }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showTip();

        setActionBarTitle();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.favorite, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // From Honeycomb on, the drawer toggle gets the item first; when its check returns true,
        // the item is consumed here.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) && (mDrawerToggle != null)
                && (mDrawerToggle.onOptionsItemSelected(item))) {
            return true;
        }

        switch (item.getItemId()) {
            case R.id.favorite_settings:
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "onResume");
        if (markersAdapter != null) {
            // Re-sorting happens only when setMyAdapter already built the adapter, which needs
            // non-empty data.
            markersAdapter.refreshListView(mapHelper.sortData(lastLocation, this.data));
        }
    }

    @Override
    public void setActionBarTitle() {
        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        Log.d(LOG_TAG, "title = " + title);

        // A missing or empty title extra falls back to the default favorite string.
        if (title == null || title.equals("")) {
            title = getString(R.string.default_favorite);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    @Override
    protected void setMyAdapter(Location myLocation, CircleView cv, CircleSmallView csv) {
        this.lastLocation = myLocation;
        Log.d(LOG_TAG, "data.size()= " + data.size());
        // With no markers nothing is built, so markersAdapter stays null and the later refreshes
        // in onResume are skipped.
        if (data != null && data.size() > 0) {

            // Circles are reset and the big circle is shown before the adapter is made. When lv is
            // null, the adapter is kept only in the field.
            hideCircles();
            showBigCircle(1);
            markersAdapter = new FavoritesMarkersAdapter(this, mapHelper.sortData(myLocation, this.data));
            if (lv != null) {
                lv.setAdapter(markersAdapter);
            }
        }
    }

    @Override
    public void setTag() {
        TAG = LOG_TAG;
    }

    @Override
    protected void showInfoWindow(HashMap<String, String> map, View pin, GoogleMap mMap) {
        // Both info-window calls do nothing until infoWindowHelper has been set.
        if (infoWindowHelper != null) {
            infoWindowHelper.showInfoWindow(map, pin, mMap);
        }
    }

}
