/*
 * Map screen, built on SuperMapActivity, that lists this app's favorite points so they can be
 * added to the route passed in the "route_id" extra. getAllMarkers loads favorites from the user
 * table into the shared data field. setMyAdapter then builds a FavoriteRouteAdapter from that data
 * sorted against the last known location, and onResume re-sorts it with the stored location. Info
 * windows get the same routeId, so adding from a marker targets the same route as adding from the
 * list.
 */
package com.beldario.appid1012.map_module.route;

import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.BaseAdapter;

import com.google.android.gms.maps.GoogleMap;
import com.beldario.appid1012.R;
import com.beldario.appid1012.database.DbManager;
import com.beldario.appid1012.database.UserTable;
import com.beldario.appid1012.database.VersionTable;
import com.beldario.appid1012.helper.Settings;
import com.beldario.appid1012.map_module.CircleSmallView;
import com.beldario.appid1012.map_module.CircleView;
import com.beldario.appid1012.map_module.SuperMapActivity;

import java.util.HashMap;

/**
 * Activity to display favorite points for a route.
 *
 */
public class FavoriteRouteMapActivity extends SuperMapActivity {

    /** Logging tag. */
    final String LOG_TAG = "FavoriteRouteMapAc-ty";
    /** The type of the map. */
    public final String MAP_TYPE = "Editable";

    String routeId;
    private FavoriteRouteAdapter markersAdapter;
    private Location lastLocation;

    /**
     * Set in the constructor, before any lifecycle method, so the base class sees this map type.
     */
    public FavoriteRouteMapActivity() {
        mapType = MAP_TYPE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the extra is absent; handed to both the adapter and the info windows.
        routeId = getIntent().getStringExtra("route_id");
    }

    @Override
    protected void setMyAdapter(Location lastKnownLocation, CircleView bigCircle,
                                CircleSmallView smallCircle) {
        // Kept so onResume can re-sort the list without a new location fix.
        this.lastLocation = lastKnownLocation;
        Log.d(LOG_TAG, "data.size()= " + data.size());
        // With no favorites, no adapter is created and the list stays unset.
        if (data != null && data.size() > 0)
        {
            hideCircles();
            showBigCircle(1);
            markersAdapter = new FavoriteRouteAdapter(this, mapHelper.sortData(lastKnownLocation, data), routeId);
            if (lv != null)
                lv.setAdapter(markersAdapter);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "onResume");

        // markersAdapter stays null until setMyAdapter has run once with data.
        if (markersAdapter != null)
            markersAdapter.refreshListView(mapHelper.sortData(lastLocation, data));
    }

    @Override
    public void setActionBarTitle() {
        // The default "favorite" title is used only when the intent brings no "title" extra.
        if (getIntent().getStringExtra("title") == null) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)
                actionBar.setTitle(getString(R.string.default_favorite));
        }
    }

    @Override
    protected void getAllMarkersAsync() {
    }

    @Override
    public void setTag() {
        TAG = LOG_TAG;
    }

    @Override
    protected void hideInfoWindow() {
        if (infoWindowHelper != null)
            infoWindowHelper.hideInfoWindow();
    }

    @Override
    protected SparseArray<HashMap<String, String>> getAllMarkers() {
        Settings settings = new Settings();
        // Stays 0 when the version table is missing or empty; a non-numeric "sqlite" value would
        // make Integer.valueOf throw.
        int version = 0;
        DbManager table = new VersionTable(FavoriteRouteMapActivity.this, settings.getDbFileName(this , LOG_TAG));
        SparseArray<HashMap<String, String>> versions;
        if (table.isTableExists()) {
            versions = table.select(new String[]{"sqlite"});
            if (versions != null && versions.size() != 0) {
                version = Integer.valueOf(versions.get(0).get("sqlite"));
            }
        }
        table.closeDatabase();

        String[] fields;

        // From schema version 2 the field list adds author, rating and website columns.
        if (version > 1)
        {
            fields = new String[]{
                    "latitude", "longitude", "name", "icon_url", "server_id", "more_info_url",
                    "favorite", "id", "map_id", "map_name", "descriptionAuthor", "website",
                    "ratingPlus", "ratingMinus", "author"
            };
        }else
            fields = new String[]{
                    "latitude", "longitude", "name", "icon_url", "server_id", "more_info_url",
                    "favorite", "id", "map_id", "map_name"
            };

        // The table variable is reused and now opens the user table.
        table = new UserTable(this);
        // Only rows marked favorite "1" for this app, ordered by id.
        data = table.select(new String[]{
                        "latitude", "longitude", "name", "icon_url", "server_id", "more_info_url",
                        "favorite", "id", "map_id", "map_name"},
                "favorite=? AND app_id=?", new String[]{"1", settings.getAppId(this)}, null, null, "id", null);
        table.closeDatabase();
        // Stored in the shared data field as well as returned, so setMyAdapter and onResume can
        // read it.
        return data;
    }

    @Override
    protected void showInfoWindow(HashMap<String, String> element, View m, GoogleMap mMap) {
        // routeId goes with the point so the info window adds it to this route.
        if (infoWindowHelper != null)
            infoWindowHelper.showInfoWindowForFavoriteRoute(element, routeId);
    }

    @Override
    protected BaseAdapter getMarkersAdapter() {
        // Null until setMyAdapter has built the adapter.
        return markersAdapter;
    }
}
