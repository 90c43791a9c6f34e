/*
 * Lists the attractions of a single map as an editable favourite route. getAllMarkers finds the
 * map whose type matches the "type_id" extra and loads its markers into the inherited data,
 * optionally filtered by the current text query. It also shows or hides the search banner.
 * setMyAdapter then sorts the data by the last GPS fix and wraps it in a FavoriteRouteAdapter tied
 * to routeId, which onCreate reads from the "route_id" extra and which is also passed to the info
 * window.
 */
package com.beldario.appid1012.map_module.route;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;

import com.google.android.gms.maps.GoogleMap;
import com.beldario.appid1012.R;
import com.beldario.appid1012.database.MapList;
import com.beldario.appid1012.database.MarkersTable;
import com.beldario.appid1012.helper.Settings;
import com.beldario.appid1012.map_module.CircleSmallView;
import com.beldario.appid1012.map_module.CircleView;
import com.beldario.appid1012.map_module.SuperMapActivity;

import java.util.HashMap;

public class AttractionsRouteMapActivity extends SuperMapActivity {

    /**
     * Created in setMyAdapter; null until data has been loaded and found non-empty.
     */
    public FavoriteRouteAdapter markersAdapter;

    final String LOG_TAG = "AttractionsRouteMapA";

    public final String MAP_TYPE = "Editable";

    public final boolean isRoute = true;

    public AttractionsRouteMapActivity() {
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
        Log.d(LOG_TAG, "data.size()= " + data.size());
        if (data != null && data.size() > 0) {
            hideCircles();
            showBigCircle(1);

            markersAdapter = new FavoriteRouteAdapter(this, mapHelper.sortData(lastLocation, data), routeId);

            if (lv != null)
                lv.setAdapter(markersAdapter);

        }
    }

    /**
     * Empty until onCreate reads the "route_id" extra after super.onCreate, and null if that extra
     * is missing.
     */
    String routeId = "";

    /**
     * Filter used by getAllMarkers; null or empty means all markers of the map are loaded.
     */
    public String textQuery = null;

    private Location lastLocation;

    @Override
    protected SparseArray<HashMap<String, String>> getAllMarkers() {
        boolean isTextQuery = false;

        // A non-empty query shows the banner with the query text, brought to the front so it stays
        // above the map; otherwise the banner is hidden.
        if (textQuery != null && !textQuery.equals("")) {
            if (textQueryTv != null && textQueryLayout != null) {
                textQueryTv.setText(textQuery);
                textQueryLayout.setVisibility(View.VISIBLE);
                textQueryLayout.bringToFront();
            }
            isTextQuery = true;
        } else {
            if (textQueryLayout != null) {
                textQueryLayout.setVisibility(View.GONE);
            }
        }

        String dbName = new Settings().getDbFileName(this, LOG_TAG);

        String typeId = getIntent().getStringExtra("type_id");
        MapList mapList = new MapList(this, dbName);
        // Only the first matching map is used; with no match mapId stays empty and the marker
        // query filters on an empty map_id.
        SparseArray<HashMap<String, String>> mapsListData = mapList.select(
                new String[] {"map_id"},
                "type_id=?", new String[]{typeId});
        mapList.closeDatabase();
        String mapId="";
        if (mapsListData.size() > 0)
            mapId = mapsListData.get(0).get("map_id");

        MarkersTable markersTable = new MarkersTable(this,dbName);

        String[] columns = new String[] {
                "latitude",
                "longitude",
                "name", "icon_url",
                "server_id", "more_info_url",
                "favorite", "id",
                "map_id", "map_name" };
        if (isTextQuery) {

            // Both the query as typed and a copy with its first letter upper-cased are matched, so
            // "museum" gives the patterns "%museum%" and "%Museum%". This branch runs only for a
            // non-empty query, so substring(0, 1) always has a character to take.
            String capitalizedQuery = textQuery.substring(0, 1).toUpperCase()
                    + textQuery.substring(1);
            data = markersTable.select(columns,
                "map_id=? AND (name LIKE ? OR name LIKE ?)",
                new String[] { mapId, "%" + textQuery + "%",
                        "%" +capitalizedQuery+ "%" }, null, null,
                "id", null);
        } else {
            data = markersTable.select(
                columns,
                "map_id=?",
                new String[] { mapId }, null, null,
                "id", null);
        }
        markersTable.closeDatabase();

        return data;
    }

    @Override
    public void setActionBarTitle() {
        Intent intent = getIntent();
        // A default title is applied only when the intent has no "title" extra; when a title is
        // present this method does nothing.
        String title = intent.getStringExtra("title");
        if (title == null) {
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(getString(R.string.default_favorite));
            }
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
    protected void showInfoWindow(HashMap<String,String> m,View v, GoogleMap map) {
        // The view and map arguments are not used; the point's info is shown together with
        // routeId.
        if(infoWindowHelper != null)
            infoWindowHelper.showInfoWindowForFavoriteRoute(m, routeId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        routeId = intent.getStringExtra("route_id");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Menu items come from map_listview before the superclass adds its own.
        inflater.inflate(R.menu.map_listview, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.map_favorite_list_action_bar_search:
                // The search item opens the inherited query dialog and consumes the event.
                super.showTextQueryDialog();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        Log.d(LOG_TAG ,"onResume");
        // Skipped until setMyAdapter has created the adapter; after that the current data is
        // re-sorted by the last location and shown again.
        if (markersAdapter != null)
            markersAdapter.refreshListView(mapHelper.sortData(lastLocation, data));
    }
}
