/*
 * Shows stored coupons on the map screen, either all of them or only those flagged as favorites,
 * depending on an intent extra read in onCreate. getAllMarkers loads rows from CouponTable into
 * the inherited data field. setMyAdapter wraps that data in an InvitationAdapter and attaches it
 * to the list, and onResume refreshes the adapter from the database each time the screen returns.
 * In the full mode the options menu offers notification settings and a second, favorites-only
 * instance of this same activity.
 */
package com.beldario.appid1012.invitation;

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
import com.beldario.appid1012.MyApplication;
import com.beldario.appid1012.R;
import com.beldario.appid1012.TrackerName;
import com.beldario.appid1012.database.CouponTable;
import com.beldario.appid1012.map_module.CircleSmallView;
import com.beldario.appid1012.map_module.CircleView;
import com.beldario.appid1012.map_module.SuperMapActivity;

import java.util.HashMap;

public class InvitationMapActivity extends SuperMapActivity {

    //region class members

    Location location;
    InvitationAdapter adapter;
    /**
     * Chooses between the two modes. Only onCreate sets it, so it stays fixed for the life of the
     * instance.
     */
    boolean favoritesOnly = false;
    final String logTag = "InvitationMapActivity";

    //endregion

    //region private methods

    private void openNotificationSettings() {
        Intent intent = new Intent(this, NotificationSettingsActivity.class);
        intent.putExtra("from_settings", true);
        startActivity(intent);
    }

    private void openFavorites() {
        Intent intent = new Intent(this, InvitationMapActivity.class);
        intent.putExtra("is_favorites_only", true);
        startActivity(intent);
    }

    /**
     * Reloads rows from the database into the existing adapter. It does nothing while no adapter
     * exists, which is the case when setMyAdapter found no data.
     */
    protected void updateAdapter() {
        if (adapter != null) {
            adapter.updateData(getAllMarkers());
        }
    }

    //endregion

    //region overridden methods

    @Override
    protected SparseArray<HashMap<String, String>> getAllMarkers() {
        // Also assigns the inherited data field, which setMyAdapter later reads. The table is
        // created first when missing, so a fresh install gets an empty result instead of a failed
        // query. Rows come newest first by coupon_add_date, and the favorites query keeps only
        // rows whose is_favorite equals "1". The database is closed before returning.
        CouponTable couponTable = new CouponTable(this);

        if (!couponTable.isTableExistsWithoutCreating()) {
            couponTable.createTable();
        }

        if (!favoritesOnly) {
            data = couponTable.select(couponTable.ALL_COLUMNS,
                    "coupon_add_date DESC");
        } else {
            data = couponTable.select(couponTable.ALL_COLUMNS, "is_favorite=?",
                    new String[]{"1"}, "coupon_add_date DESC");
        }
        couponTable.closeDatabase();
        return data;
    }

    @Override
    protected void getAllMarkersAsync() {

    }

    @Override
    protected BaseAdapter getMarkersAdapter() {
        return adapter;
    }

    @Override
    protected void hideInfoWindow() {
        if (infoWindowHelper != null) {
            infoWindowHelper.hideInfoWindow();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate so that any override the superclass runs during creation
        // already sees the right mode.
        favoritesOnly = getIntent().getBooleanExtra("is_favorites_only", false);
        Log.d(logTag, "isFavoritesOnly = " + favoritesOnly);
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The favorites-only screen gets no coupons menu, so it offers neither settings nor
        // another favorites screen.
        if (favoritesOnly) return super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.coupons, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean processed = false;

        switch (item.getItemId()) {
            case R.id.coupons_settings:
                openNotificationSettings();
                processed = true;
                break;
            case R.id.coupons_favorite:
                openFavorites();
                processed = true;
                break;
            default:
                processed = super.onOptionsItemSelected(item);
                break;
        }

        return processed;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after super.onResume so the list reflects changes made elsewhere, such as a coupon
        // marked as favorite.
        updateAdapter();
    }

    @Override
    public void setActionBarTitle() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (favoritesOnly) {
                actionBar.setTitle(getString(R.string.default_favorite));
            } else {
                actionBar.setTitle(getString(R.string.coupons_and_flyers));
            }
        }
    }

    @Override
    protected void setMyAdapter(Location location, CircleView bigCircle,
                                CircleSmallView smallCircle) {
        this.location = location;

        // An adapter is only built when at least one row exists; otherwise adapter stays null and
        // updateAdapter stays a no-op.
        if (data != null && data.size() > 0) {
            hideCircles();
            showBigCircle(1);
            MyApplication application = (MyApplication) getApplication();
            adapter = new InvitationAdapter(this, data,
                    application.getTracker(TrackerName.INVITATION_TRACKER));
            if (lv != null) {
                lv.setAdapter(adapter);
            }
        }
        // Runs whether or not data was found, so the list can show its empty-state text.
        if (mapListViewFragment != null) {
            mapListViewFragment.checkNoItemsText();
        }
    }

    @Override
    public void setTag() {
        TAG = "InvitationMapActivity";
    }

    @Override
    protected void showInfoWindow(HashMap<String, String> data, View parentLayout,
                                  GoogleMap map) {
        if (infoWindowHelper != null) {
            infoWindowHelper.showInfoWindow(data, parentLayout, map);
            // Circles are hidden only when an info window was actually shown.
            hideCircles();
        }
    }

    //endregion
}
