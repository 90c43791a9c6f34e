/*
 * Supplies the contact page with route points, reading every user column of the route points table
 * for the inherited mapId.
 */
package com.beldario.appid1012.map_module.contact_page;

import android.util.SparseArray;

import com.beldario.appid1012.database.RoutePointsTable;

import java.util.HashMap;

public class RouteContactActivity extends ContactPageActivity{
    @Override
    public void setTag() {
        TAG = "RouteContactActivity";
    }

    @Override
    public void setActionBarTitle() {

    }

    @Override
    protected SparseArray<HashMap<String, String>> getAllMarkers() {
        RoutePointsTable routePointsTable = new RoutePointsTable(RouteContactActivity.this);
        // Filters on map_id only, so each point of that route is returned and the table is closed
        // before the array is returned.
        SparseArray<HashMap<String,String>> markerArray = routePointsTable.select(RoutePointsTable.allUserColumns,"map_id=?",new String[]{mapId});
        routePointsTable.closeDatabase();
        return markerArray;
    }
}
