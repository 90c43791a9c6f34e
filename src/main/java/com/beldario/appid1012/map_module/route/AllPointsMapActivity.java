/*
 * Shows the points of one or more routes on the shared map screen. getAllMarkers reads the
 * "route_ids" extra and loads the matching rows from RoutePointsTable into the inherited data.
 * setMyAdapter later sorts that data against the last GPS fix and wraps it in a MarkersAdapter for
 * the list view. onResume and onActivityResult reuse the stored location to re-sort and refresh
 * the same adapter. onActivityResult also handles a routing reply: it loads the chosen graph into
 * the map fragment and builds the route on a background thread once the fragment reports ready.
 */
package com.beldario.appid1012.map_module.route;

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
import com.beldario.appid1012.database.RoutePointsTable;
import com.beldario.appid1012.helper.MyPreferencesManager;
import com.beldario.appid1012.helper.TipTabActivity;
import com.beldario.appid1012.map_module.CircleSmallView;
import com.beldario.appid1012.map_module.CircleView;
import com.beldario.appid1012.map_module.MarkersAdapter;
import com.beldario.appid1012.map_module.SuperMapActivity;

import java.util.HashMap;

public class AllPointsMapActivity extends SuperMapActivity{

    /**
     * Request code checked in onActivityResult; a RESULT_OK reply with it re-sorts and refreshes
     * the marker list.
     */
    public final int SAVE_POINT_IN_ROUTE = 5444;

    private MarkersAdapter markersAdapter;

    final String LOG_TAG = "FavoriteMapActivity";

    public final String MAP_TYPE = "Editable";

    /**
     * Last GPS fix handed to setMyAdapter; onResume and onActivityResult sort the data against it,
     * so it stays null until setMyAdapter has run.
     */
    private Location lastLocation;

    public AllPointsMapActivity() {
        // Set in the constructor so the inherited mapType is already in place before any lifecycle
        // method of the superclass runs.
        mapType = MAP_TYPE;
    }

    @Override
    public void setTag() {
        TAG = LOG_TAG;
    }

    @Override
    protected void setMyAdapter(Location lastLocationFromGps, CircleView bigCircle,
            CircleSmallView smallCircle) {
        lastLocation = lastLocationFromGps;
        // Nothing is built for null or empty data, so markersAdapter stays null and the refreshes in
        // onResume and onActivityResult are skipped.
        if (super.data != null && super.data.size() > 0) {
            hideCircles();
            showBigCircle(1);

            // The list shows the points in the order returned by mapHelper.sortData for this
            // location, not in query order.
            markersAdapter = new MarkersAdapter(this, super.mapHelper.sortData(lastLocation, super.data), null, null);

            // The adapter is kept even without a list view, because getMarkersAdapter hands it to
            // the superclass.
            if (lv != null)
                lv.setAdapter(markersAdapter);

        }
    }

    @Override
    protected SparseArray<HashMap<String, String>> getAllMarkers() {
        RoutePointsTable rpt = new RoutePointsTable(this);
        // Columns read for each point; each row of data maps these names to their string values.
        String[] columns = new String[] { "latitude",
                "longitude",
                "name", "icon_url",
                "server_id", "more_info_url",
                "favorite", "id",
                "map_id", "map_name",
                "description" };

        String[] routeIds = getIntent().getStringArrayExtra("route_ids");

        // Without the extra no query runs, and the data already held is returned unchanged.
        if (routeIds != null){
            // One placeholder is generated per id so the id array can be passed directly as the
            // selection arguments; three ids give three route_id placeholders joined by OR.
            data = rpt.select(columns, getSelectionsBySize(routeIds.length), routeIds);
        }

        // Closed on both paths, after the query result has been stored in data.
        rpt.closeDatabase();
        return data;
    }

    private String getSelectionsBySize(int length) {
        // Starts with one placeholder and appends one more for each further id, so length 1 yields
        // a single condition and length 0 still yields one placeholder.
        String newSelection = "route_id=?";
        for (int i = 1; i < length; i++) {
            newSelection+="OR route_id=?";
        }
        return newSelection;
    }

    @Override
    public void setActionBarTitle() {
        final ActionBar actionBar = getSupportActionBar();
        String title = getString (R.string.default_map);
        if (actionBar != null) {
            actionBar.setTitle (title);
        }

    }

    @Override
    protected void getAllMarkersAsync() {
    }

    @Override
    protected BaseAdapter getMarkersAdapter() {
        return this.markersAdapter;
    }

    @Override
    protected void hideInfoWindow() {
        if (infoWindowHelper != null)
            infoWindowHelper.hideInfoWindow();
    }

    @Override
    protected void showInfoWindow(HashMap<String, String> m,View v, GoogleMap map) {
        if(infoWindowHelper != null)
            infoWindowHelper.showInfoWindowForGuide(m,v, map);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showTip();

        setActionBarTitle();

    }

    private void showTip() {
        MyPreferencesManager pm = new MyPreferencesManager(AllPointsMapActivity.this);
        // The tip screen starts only when the stored value is 0; any other value suppresses it.
        int status = pm.loadIntPreferences("tip_tab_key_map");
        if (status == 0) {
            Intent tipIntent = new Intent(AllPointsMapActivity.this,TipTabActivity.class);
            // Passes tip_key 2 to TipTabActivity.
            tipIntent.putExtra("tip_key", 2);
            startActivity(tipIntent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home/up action should open or close the drawer.
        // ActionBarDrawerToggle will take care of this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && mDrawerToggle != null)
            if (mDrawerToggle.onOptionsItemSelected(item)) {
                return true;
            }
        // No items are handled here; any item the drawer toggle did not consume goes to the
        // superclass.
        switch (item.getItemId()) {
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(LOG_TAG,"onActivityResult(" + requestCode +"," + resultCode + "," + data);
        if (requestCode == SAVE_POINT_IN_ROUTE) {
            if (resultCode == RESULT_OK && markersAdapter != null) {
                markersAdapter.refreshListView(super.mapHelper.sortData(lastLocation, super.data));
            }
        } else if (requestCode == 174) {
            // For request code 174 with RESULT_OK, the returned intent carries routingType plus
            // the start and end coordinates of the route to draw.
            if (resultCode == RESULT_OK) {
                if (mapOsmForgeFragment != null) {

                    String routingType = data.getStringExtra("routingType");
                    // The graph load is started before the polling thread, which then waits on
                    // isReady().
                    mapOsmForgeFragment.loadGraphStorage(routingType);
                    // A final local lets the anonymous Thread read the result intent's extras.
                    final Intent intent = data;
                    // Waits up to 7 seconds for the map to be ready, then builds the route
                    new Thread() {
                        int x = 0;

                        @Override
                        public void run() {
                            // Polls once per second; after 7 failed checks the loop ends and
                            // readyToRoute is still called, so routing is attempted even if the
                            // fragment never became ready.
                            while (!mapOsmForgeFragment.isReady() && x < 7) {
                                try {
                                    sleep(1000);
                                    x++;
                                } catch (InterruptedException e) {
                                    // An interrupt ends the thread without routing.
                                    return;
                                }
                            }
                            // Missing coordinates default to 0.
                            double startLat = intent
                                .getDoubleExtra("startLat", 0);
                            double startLng = intent
                                .getDoubleExtra("startLng", 0);
                            double endLat = intent.getDoubleExtra("endLat", 0);
                            double endLng = intent.getDoubleExtra("endLng", 0);
                            // Called from the background thread, not the UI thread.
                            mapOsmForgeFragment.readyToRoute(startLat, startLng, endLat, endLng);
                        }
                    }.start();

                }
            }
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        Log.d(LOG_TAG,"onResume");
        // The data is not reloaded here; only its order against the stored location and the list
        // contents are refreshed.
        if (markersAdapter != null)
            markersAdapter.refreshListView(super.mapHelper.sortData(lastLocation, super.data));
    }
}
