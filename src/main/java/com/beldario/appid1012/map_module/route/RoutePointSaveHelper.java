/*
 * Manages the user's route days and the points assigned to them: it adds day rows, moves or copies
 * a point found by its server_id into a chosen day, and looks up which day holds a point. Table
 * objects are created inside each call and closed after use, so the methods share no database
 * handle. A point moved or copied into a day is placed after that day's highest my_order, computed
 * by getMaxOrderId. showDialogWithDays ties these together: it lists the days from getRouteNames,
 * and a pick either calls addDay and reopens the list, or calls changeRouteId and asks the
 * InfoWindowHelper to reorder both affected days.
 */
package com.beldario.appid1012.map_module.route;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.beldario.appid1012.R;
import com.beldario.appid1012.database.MarkersTable;
import com.beldario.appid1012.database.RoutePointsTable;
import com.beldario.appid1012.database.RouteTable;
import com.beldario.appid1012.database.UserTable;
import com.beldario.appid1012.database.VersionTable;
import com.beldario.appid1012.helper.Settings;
import com.beldario.appid1012.map_module.InfoWindowHelper;

import java.util.HashMap;

public class RoutePointSaveHelper {

    final String LOG_TAG = "RoutePointSaveHelper";
    Context context;
    /**
     * Holds the dialog from the latest showDialogWithDays call so its click listener can dismiss
     * it; show() assigns it before any item can be clicked.
     */
    AlertDialog alertDialog = null;

    public RoutePointSaveHelper(Context context) {
        this.context = context;
    }

    /**
     * The new day is named from the count of days visible to this app, including shared rows whose
     * app_id is "0": with three such rows the new one is "Day 4".
     */
    final void addDay(String appId) {
        SparseArray<HashMap<String, String>> days = new SparseArray<>();
        String[] columns = {"id"};
        RouteTable routeTable = new RouteTable(context);
        days = routeTable.select(columns, "app_id=? OR app_id=?", new String[]{appId, "0"});
        ContentValues cv = new ContentValues();
        cv.put("name", "Day " + (days.size() + 1));
        cv.put("type", "user");
        cv.put("app_id", appId);
        routeTable.insert(cv);
        routeTable.closeDatabase();
    }

    /**
     * Reassigns the point row with this server_id to another day and places it after that day's
     * last point. The order is computed before the update, so the point's old order only counts
     * when it already belongs to toRouteId.
     */
    final void changeRouteId(String toRouteId, String searchServerId) {
        RoutePointsTable routePointsTable = new RoutePointsTable(context);
        ContentValues cv = new ContentValues();
        Log.d(LOG_TAG, "routeId = " + toRouteId);
        Log.d(LOG_TAG, "serverId = " + searchServerId);
        cv.put("map_id", toRouteId);
        cv.put("my_order", getMaxOrderId(toRouteId));
        routePointsTable.update(cv, "server_id=?", new String[]{searchServerId});
        routePointsTable.closeDatabase();
    }

    /**
     * Returns one past the highest my_order in the route, or 0 when the route has no points:
     * orders 2, 5 and 3 give 6. Values that fail to parse count as 0, so a route whose orders are
     * all unreadable yields 1.
     */
    private int getMaxOrderId(String mapRouteId) {
        int maxOrderId = 0;
        String columns[] = {"my_order"};
        SparseArray<HashMap<String, String>> orders;
        RoutePointsTable routePointsTable = new RoutePointsTable(context);
        orders = routePointsTable.select(columns, "map_id=?", new String[]{mapRouteId});
        routePointsTable.closeDatabase();
        if (orders.size() != 0) {
            int currentOrderId = 0;
            for (int i = 0; i < orders.size(); i++) {
                HashMap<String, String> point = orders.get(i);
                int order = 0;
                try {
                    order = Integer.parseInt(point.get("my_order"));
                } catch (Exception e) {
                }
                if (order > currentOrderId) {
                    currentOrderId = order;
                }
            }
            maxOrderId = currentOrderId + 1;
        }
        return maxOrderId;
    }

    /**
     * Tables at version 2 or later are filtered to this app or the shared app_id "0" and sorted by
     * name; older tables are not filtered and return every route. A missing table gives an empty
     * array.
     */
    private SparseArray<HashMap<String, String>> getRouteNames(String appId) {
        SparseArray<HashMap<String, String>> routeNames = new SparseArray<>();
        RouteTable routeTable = new RouteTable(context);
        String[] columns = {"name", "id"};
        if (routeTable.isTableExists()) {
            if (routeTable.getVersion() > 1) {
                routeNames = routeTable.select(columns, "app_id=? OR app_id=?", new String[]{appId, "0"}, "name ASC");
            } else {
                routeNames = routeTable.select(columns);
            }
        }
        routeTable.closeDatabase();
        return routeNames;
    }

    /**
     * Resolves a point to its day name in two lookups, first the point's map_id and then that
     * route's name. It falls back to the no_route string when the point or its route is not found.
     */
    public String getDayByServerId(String searchServerId) {
        RoutePointsTable routePointsTable = new RoutePointsTable(context);
        routePointsTable.createTableIfNotExists();
        String dayName = context.getString(R.string.no_route);
        if (routePointsTable.isTableExists()) {
            SparseArray<HashMap<String, String>> readRoutePoint = routePointsTable.select(new String[]{"map_id"}, "server_id=?", new String[]{searchServerId});
            routePointsTable.closeDatabase();
            if (readRoutePoint.size() > 0) {
                HashMap<String, String> point = readRoutePoint.get(0);
                String map_id = point.get("map_id");
                RouteTable routeTable = new RouteTable(context);
                SparseArray<HashMap<String, String>> routes = routeTable.select(new String[]{"name"}, "id=?", new String[]{map_id});
                routeTable.closeDatabase();
                if (routes.size() > 0) {
                    dayName = routes.get(0).get("name");
                }
            }
        }
        return dayName;
    }

    /**
     * Copies a point into a day as a new route_points row. Nothing happens unless the version
     * table reports an sqlite version above 1.
     */
    public void savePointByServerId(String searchServerId, String toRouteID) {
        Log.d(LOG_TAG, "search_server_id= " + searchServerId);
        SparseArray<HashMap<String, String>> rows;
        int version_id = 0;
        String dbName = new Settings().getDbFileName(context, LOG_TAG);
        VersionTable versionTable = new VersionTable(context, dbName);
        //search in markers
        if (versionTable.isTableExists()) {
            rows = versionTable.select(new String[]{"sqlite"});
            if (rows != null) {
                if (rows.size() != 0) {
                    // Only the first row of the version table is read.
                    version_id = Integer.valueOf(rows.get(0).get("sqlite"));
                }
            }
        }
        versionTable.closeDatabase();
        if (version_id > 1) {
            String columns[] = {"latitude", "longitude", "name", "icon_url", "server_id",
                    "more_info_url", "favorite", "map_id", "author", "gallery_author", "gallery",
                    "user_point", "address", "description", "tel_ext",
                    "website", "email", "opening_hours", "descriptionAuthor",
                    "descriptionUrl", "ratingPlus", "ratingMinus"};

            MarkersTable markersTable = new MarkersTable(context, dbName);
            rows = markersTable.select(columns, "server_id=?", new String[]{searchServerId});
            markersTable.closeDatabase();
            // Marker rows take priority; the user table is searched only when no marker has this
            // server_id.
            if (rows != null && rows.size() > 0) {
                // Copies the row map into ContentValues key by key.
                ContentValues cv = new ContentValues();
                for (HashMap.Entry<String, String> entry : rows.get(0).entrySet()) cv.put(entry.getKey(), entry.getValue());
                // route_id mirrors map_id so both columns name the target day, and my_order places
                // the copy after the day's current last point.
                cv.put("map_id", toRouteID);
                cv.put("route_id", cv.getAsString("map_id"));
                cv.put("my_order", getMaxOrderId(toRouteID));
                RoutePointsTable routePointsTable = new RoutePointsTable(context);
                routePointsTable.insert(cv);
                routePointsTable.closeDatabase();
            } else {
                //user point
                UserTable userTable = new UserTable(context);
                int userTableVersion = userTable.getVersion();
                // User points are read only when the user table reports version 1 or higher.
                if (userTableVersion >= 1) {
                    SparseArray<HashMap<String, String>> userPoints = userTable.select(UserTable.allUserColumns, "server_id=?", new String[]{searchServerId});
                    if (userPoints != null && userPoints.size() > 0) {
                        ContentValues cv = new ContentValues();
                        for (HashMap.Entry<String, String> entry : userPoints.get(0).entrySet()) cv.put(entry.getKey(), entry.getValue());
                        cv.put("map_id", toRouteID);
                        cv.put("route_id", cv.getAsString("map_id"));
                        cv.put("my_order", getMaxOrderId(toRouteID));
                        RoutePointsTable routePointsTable = new RoutePointsTable(context);
                        routePointsTable.insert(cv);
                        routePointsTable.closeDatabase();
                    }
                }
                userTable.closeDatabase();
            }
        }
    }

    /**
     * Shows the days as a single-choice list with a trailing "Add day" entry. fromRouteId is the
     * day the point currently belongs to and is used only to reorder that day after a move.
     */
    public void showDialogWithDays(final String fromRouteId, final String appId, final String searchServerId, final InfoWindowHelper helper, final View view, final GoogleMap googleMap) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        final SparseArray<HashMap<String, String>> routeNames = getRouteNames(appId);
        if (routeNames != null && routeNames.size() != 0) {
            final String[] itemNames = new String[routeNames.size() + 1];

            // List positions match the SparseArray keys 0 to size-1, and the click handler relies
            // on this when it reads routeNames.get(i).
            for (int i = 0; i < routeNames.size(); i++) {
                HashMap<String, String> route = routeNames.get(i);
                itemNames[i] = route.get("name");
            }
            itemNames[routeNames.size()] = "Add day";
            alertDialogBuilder.setSingleChoiceItems(itemNames, -1,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            Log.d(LOG_TAG, "i= " + i);
                            // The last position is "Add day": it inserts a day, closes this dialog
                            // and rebuilds it so the new day appears in a fresh list.
                            if (i + 1 == itemNames.length) {
                                addDay(appId);
                                alertDialog.dismiss();
                                showDialogWithDays(fromRouteId, appId, searchServerId, helper, view, googleMap);
                            } else {
                                HashMap<String, String> route = routeNames.get(i);
                                String toRouteId = route.get("id");
                                changeRouteId(toRouteId, searchServerId);
                                // Both days are reordered: the target for the point it gained and
                                // the source for the gap left behind.
                                if (helper != null) {
                                    helper.updateOrderAfterDrag(toRouteId, view, googleMap, true);
                                    helper.updateOrderAfterDrag(fromRouteId, view, googleMap, true);
                                }
                                alertDialog.dismiss();
                            }
                        }
                    }
            );

            alertDialog = alertDialogBuilder.show();
        } else {
            // When no day exists or the route table is missing, only a toast appears and no dialog
            // is built.
            Toast.makeText(context,"No routes",Toast.LENGTH_SHORT).show();
        }
    }
}
