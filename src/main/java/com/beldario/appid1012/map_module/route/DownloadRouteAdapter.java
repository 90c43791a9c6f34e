/*
 * Lists downloadable routes from a JSON array and, when a row's open button is tapped, replaces
 * this app's local routes with one route per day of the chosen item and fills each day with its
 * points. The tap runs a fixed chain: the click handler checks for existing local routes and asks
 * for confirmation, then exportRouteToDb unpacks the item, createRoute deletes old routes and
 * inserts one "Day N" row per day, and addPointsToRoute re-reads the new route ids and saves each
 * day's point server ids through RoutePointSaveHelper. Route rows are scoped by appId only when
 * the route table version is above 1.
 */
package com.beldario.appid1012.map_module.route;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.beldario.appid1012.R;
import com.beldario.appid1012.database.RoutePointsTable;
import com.beldario.appid1012.database.RouteTable;
import com.beldario.appid1012.display.TitleColorStore;
import com.beldario.appid1012.helper.Settings;

import java.util.HashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * List adapter for downloadable routes; each item is a JSONObject map with "title", "description" and
 * "points", where "points" holds one JSONArray of point server ids per day.
 */
public class DownloadRouteAdapter extends BaseAdapter {

    Context context;
    JSONArray items;
    /**
     * Read once in the constructor; from route table version 2 on it scopes every route select,
     * delete and insert to this app.
     */
    String appId = "";

    public DownloadRouteAdapter(Context context, JSONArray items){
        this.context = context;
        this.items = items;
        appId = new Settings().getAppId(context);
    }

    @Override
    public int getCount() {
        // items must be non-null; each entry becomes one row.
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder = new ViewHolder();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A recycled row is reused as is; the views are looked up again below on every call.
        if (view == null)
            view = inflater.inflate(R.layout.route_download_item, viewGroup, false);

        viewHolder.titleTv = (TextView) view.findViewById(R.id.route_download_item_title);
        viewHolder.descTv = (TextView) view.findViewById(R.id.route_download_item_desc);
        viewHolder.countTv = (TextView) view.findViewById(R.id.route_download_item_count);
        viewHolder.open = (Button) view.findViewById(R.id.route_download_item_open);
        viewHolder.open.setBackgroundColor(new TitleColorStore(context).getTitleColor());

        // Final so the click listener below exports exactly this row's route.
        final Object item = items.get(i);
        JSONObject route;
        if (item != null)
        {
            route = (JSONObject) item;
            Object titleObj = route.get("title");
            if (titleObj != null)
            {
                viewHolder.titleTv.setText(titleObj.toString());
            }
            Object descObj = route.get("description");
            if (descObj != null)
            {
                viewHolder.descTv.setText(descObj.toString());
            }
            Object pointsObj = route.get("points");
            if (pointsObj != null)
            {
                JSONArray points = (JSONArray) pointsObj;
                // The count is the number of per-day arrays: for points [[a,b],[c]] this shows
                // "Total days: 2".
                viewHolder.countTv.setText("Total days: " + points.size());
            }
        }

        view.findViewById(R.id.route_download_item_open).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Existing routes get replaced, so ask first if there are any
                RouteTable routeTable = new RouteTable(context);
                // Ensures the table exists so the select below works on a first run with no routes
                // yet.
                routeTable.createTableIfNotExists();
                SparseArray<HashMap<String, String>> localRoutes;

                // Above version 1 only this app's routes count as existing; otherwise every route
                // row does.
                if (routeTable.getVersion() > 1)
                    localRoutes = routeTable.select(new String[]{"id"}, "app_id=?" , new String[]{appId});
                else
                    localRoutes = routeTable.select(new String[]{"id"});

                // Only when routes already exist is the user asked; cancel closes the dialog and
                // nothing is deleted.
                if (localRoutes.size() > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(context.getString(R.string.your_route_will_deleted));
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            exportRouteToDb(item);
                        }
                    });
                    builder.setNegativeButton(context.getString(R.string.default_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    builder.show();

                }else
                    exportRouteToDb(item);
            }
        });

        return view;

    }

    /**
     * Method to export selected route to database.
     */
    final void exportRouteToDb(Object item){
        // The analytics event is sent only when the adapter is hosted by DownloadRouteActivity.
        if (context instanceof DownloadRouteActivity)
            ((DownloadRouteActivity) context).sendEvent("route activity", "download",
                    "download press = " + context.getPackageName());
        if (item != null)
        {
            JSONObject route = (JSONObject) item;
            Object titleObj = route.get("title");
            if (titleObj != null)
            {
                String title = titleObj.toString();
            }
            Object descObj = route.get("description");
            if (descObj != null)
            {
                String description = descObj.toString();
            }
            Object pointsObj = route.get("points");
            JSONArray points = null;
            if (pointsObj != null)
            {
                points = (JSONArray) pointsObj;
            }
            // A route without "points" reaches createRoute with null, which then changes nothing.
            createRoute(points);
        }
    }

    /**
     * Method for inserting route to database.
     * @param points Route points.
     */
    private void createRoute(JSONArray points){
        if (points != null)
        {
            ContentValues value;
            RouteTable routeTable = new RouteTable(context);
            // Deletion is scoped the same way as the existence check in getView, so the routes the
            // dialog warned about are the ones removed.
            if (routeTable.getVersion() > 1)
                routeTable.delete("app_id=?" , new String[]{appId});
            else
                routeTable.delete();

            RoutePointsTable routePointsTable = new RoutePointsTable(context);
            // The points of the routes just removed go with them; other apps' routes keep theirs.
            if (routePointsTable.isTableExists())
                routePointsTable.delete("map_id NOT IN (SELECT id FROM route)", null);
            // Closed before the inserts because addPointsToRoute and RoutePointSaveHelper open
            // their own connections.
            routePointsTable.closeDatabase();

            // One route row per day, named from 1: three day arrays give "Day 1", "Day 2" and "Day
            // 3", each of type "user".
            for (int i = 0; i < points.size(); i++) {
                value = new ContentValues();
                value.put("name", "Day " + (i + 1) );
                value.put("type", "user");

                if (routeTable.getVersion() > 1)
                    value.put("app_id" , appId);

                routeTable.insert(value);
            }
            routeTable.closeDatabase();
            addPointsToRoute(points);
        }
    }

    private void addPointsToRoute(JSONArray days){

        RoutePointSaveHelper routePointSaveHelper = new RoutePointSaveHelper(context);

        RouteTable routeTable = new RouteTable(context);
        SparseArray<HashMap<String, String>> routes;
        if (routeTable.getVersion() > 1)
            routes = routeTable.select(new String[]{"id"}, "app_id=?" , new String[]{appId});
        else
            routes = routeTable.select(new String[]{"id"});

        routeTable.closeDatabase();

        // Days are paired with route rows by position, so the counts must match; if they differ,
        // no points are saved and the activity stays open.
        if (routes.size() == days.size())
        {

            for (int i = 0; i < days.size(); i++) {
                Object item = days.get(i);
                // Day i is attached to the row stored under key i of the select result.
                String routeId = routes.get(i).get("id");
                if (item != null) {
                    JSONArray points = (JSONArray) item;
                    for (int j = 0; j < points.size(); j++) {
                        Object serverId = points.get(j);
                        // Null ids inside a day are skipped; the others are saved one by one into
                        // that day's route.
                        if (serverId != null) {
                            routePointSaveHelper.savePointByServerId(serverId.toString(), routeId);
                        }
                    }
                }
            }

            // Closing the download screen happens only after every point has been saved.
            if (context instanceof DownloadRouteActivity)
                ((DownloadRouteActivity) context).finish();
        }
    }

    static class ViewHolder
    {
        TextView descTv;
        TextView titleTv;
        TextView countTv;
        Button open;
    }
}
