/*
 * Lists favorite map points with their distance, icon, map name and current route, and adds a
 * tapped point to the route given as routeId. The constructor resolves one map name from the first
 * element's map_id, and that name labels every row. getView binds each row and calls
 * checkItemInRoute, which looks up the point's route by server_id in the route points table and
 * then the route's name in the route table. Tapping a row calls addPointToRoute, which saves the
 * point through RoutePointSaveHelper only if no route already holds that server_id, and then
 * refreshes that row's labels; refreshListView swaps in a newly sorted array.
 */
package com.beldario.appid1012.map_module.route;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.beldario.appid1012.R;
import com.beldario.appid1012.database.MapList;
import com.beldario.appid1012.database.RoutePointsTable;
import com.beldario.appid1012.database.RouteTable;
import com.beldario.appid1012.display.TitleColorStore;
import com.beldario.appid1012.helper.Settings;
import com.beldario.appid1012.map_module.FavoriteHelper;
import com.beldario.appid1012.map_module.MarkersSorted;
import com.beldario.appid1012.map_module.SuperMapActivity;

import java.util.HashMap;
import java.util.Locale;

/**
 * Adapter class listing favorite points that can be added to a route.
 */
public class FavoriteRouteAdapter extends BaseAdapter {
    /** The context. */
    Context context;
    /** The elements (markers). */
    MarkersSorted[] array;
    /** The app main color. */
    int mainColor;
    /**
     * Also passed to Settings when resolving the database file name.
     */
    final String LOG_TAG = "MarkersAdapter";
    /**
     * Every tapped point is saved into this route.
     */
    String routeId;

    /**
     * Shared by all rows because it is resolved once from the first element only; stays empty if
     * the lookup finds nothing.
     */
    String itemTypeText = "";
    String appId = "";
    FavoriteHelper favoriteHelper;
    RoutePointSaveHelper routePointSaveHelper;

    /**
     * The public constructor of the class.
     * @param context The context.
     * @param array The Markers array.
     */
    public FavoriteRouteAdapter(Context context, MarkersSorted[] array, String routeId) {
        this.context = context;
        this.array = array;
        this.routeId = routeId;
        routePointSaveHelper = new RoutePointSaveHelper(context);
        // Cached once and used as the add button and distance colour on every row.
        mainColor = new TitleColorStore(context).getTitleColor();
        appId = new Settings().getAppId(context);

        MapList mapList = new MapList(context, new Settings().getDbFileName(context, LOG_TAG));
        // Get map name
        String mapId = "";
        // An empty or null array leaves mapId empty, so the map name lookup below is skipped.
        if (array != null && array.length > 0)
            mapId = array[0].item.get("map_id");
        // The map name lookup needs the MapList table and a non-empty map id.
        if (mapList.isTableExists() && mapId != null && !mapId.equals("")) {
            SparseArray<HashMap<String, String>> mapNameArr = mapList.select(new String[]
                    {"map_name"}, "map_id=?", new String[]{mapId}, null, null, null, null);
            mapList.closeDatabase();
            if (mapNameArr != null && mapNameArr.size() > 0) {
                itemTypeText = mapNameArr.get(0).get("map_name");
            }
        }

        favoriteHelper = new FavoriteHelper(context);
    }

    /**
     * Add map point to route.
     * @param item The point properties.
     * @param viewHolder the ViewHolder for this list item.
     */
    final void addPointToRoute(final HashMap<String, String> item,
                               final ViewHolder viewHolder){
        // The hosting SuperMapActivity is notified before the point is saved.
        if (context instanceof SuperMapActivity)
            ((SuperMapActivity) context).saveMapTriggerForAddPointToRoute();
        RoutePointsTable routePointsTable = new RoutePointsTable(context);
        SparseArray<HashMap<String, String>> points = routePointsTable.select
                (new String[]{"id"}, "server_id=?", new String[]{item.get("server_id")});
        // The check is by server_id over all routes, not just routeId, so a point can sit in only
        // one route: tapping a point already in "Day 1" from another route shows the dialog
        // instead.
        if (points.size() == 0) {
            String serverId = item.get("server_id");
            routePointSaveHelper.savePointByServerId(serverId, routeId);
            // Re-queries right away so the row shows its new route name without a list refresh.
            checkItemInRoute(viewHolder, serverId);
        }else {
            AlertDialog.Builder builder =  new AlertDialog.Builder(context);
            builder.setMessage(context.getString(R.string.point_already_added_to_route));
            builder.setPositiveButton(context.getString(R.string.default_ok) , new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {}
            });
            builder.show();
        }
    }

    /**
     * Method to check, if map point exists in route.
     * @param holder The ViewHolder for this list item.
     * @param serverId Map point server id.
     */
    private void checkItemInRoute(ViewHolder holder, String serverId){
        RoutePointsTable routePointsTable = new RoutePointsTable(context);
        // Creates the table on first use so the select does not fail when no point was ever added.
        routePointsTable.createTableIfNotExists();
        SparseArray<HashMap<String, String>> points = routePointsTable.select
                (new String[]{"map_id"}, "server_id=?", new String[]{serverId});
        // The first matching route point decides which route name is shown.
        if (points.size() > 0)
        {
            Log.d(LOG_TAG, "Point 5");
            HashMap<String, String> point = points.get(0);
            RouteTable routeTable = new RouteTable(context);
            SparseArray<HashMap<String, String>> routes;
            // Above version 1 the route must also belong to this app.
            if (routePointsTable.getVersion() > 1)
                routes = routeTable.select(new String[]{"name"}, "id=? AND app_id=?",
                        new String[]{point.get("map_id"), appId});
            else
                routes = routeTable.select(new String[]{"name"}, "id=?", new String[]{point.get("map_id")});
            routeTable.closeDatabase();
            // If the point's route is not found, the labels set by an earlier bind of this row
            // stay as they are.
            if (routes.size() > 0) {
                holder.routeNumber.setText(routes.get(0).get("name").toUpperCase());
                holder.open.setText(routes.get(0).get("name").toUpperCase());
                holder.open.setBackgroundColor(Color.GRAY);
            }
        }else {
            // Points in no route show the "no route" label and an add button.
            holder.routeNumber.setText(context.getString(R.string.no_route).toUpperCase());
            holder.open.setText(context.getString(R.string.default_add));
        }
    }

    @Override
    public int getCount() {
        // array must be non-null here; getView indexes it by position.
        return array.length;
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
        if (view == null)
            view = inflater.inflate(R.layout.favorite_route_adapter, viewGroup, false);

        viewHolder.title= (TextView) view.findViewById(R.id.favorite_route_adapter_title);
        viewHolder.cite = (TextView) view.findViewById(R.id.favorite_route_adapter_cite);
        viewHolder.itemType = (TextView) view.findViewById(R.id.favorite_route_adapter_type);
        viewHolder.icon = (ImageView) view.findViewById(R.id.favorite_route_adapter_icon);
        viewHolder.open = (TextView) view.findViewById(R.id.favorite_route_adapter_add);
        viewHolder.routeNumber = (TextView) view.findViewById(R.id.favorite_route_adapter_route_number);

        // Each MarkersSorted carries the point's column map plus its precomputed distance.
        final HashMap<String, String> item = array[i].item;
        if (item != null) {
            viewHolder.open.setBackgroundColor(mainColor);

            Object nameObj = item.get("name");
            if (nameObj != null)
                viewHolder.title.setText(nameObj.toString());

            // A distance of exactly 0 leaves the distance text unchanged for this row.
            if (array[i].distance != 0){
                // For these country codes kilometres are shown as miles: 16.09344 km becomes
                // "10.00" miles.
                if (Locale.getDefault().getCountry().equals("US") || Locale.getDefault().getCountry().equals("UK")){
                    double convert = array[i].distance;
                    // kilometers to miles
                    float resultDistance = (float) (convert/1.609344);
                    // String.format uses the default locale, so the decimal separator may be a
                    // comma.
                    viewHolder.cite.setText(String.format("%.2f", resultDistance) + " " +
                            context.getString(R.string.default_mills));
                }else
                    viewHolder.cite.setText(String.format("%.2f", array[i].distance) + " " +
                            context.getString(R.string.default_kilometers));
                viewHolder.cite.setTextColor(mainColor);
            }

            // Runs database queries on every bind to show the current route for this point.
            checkItemInRoute(viewHolder, item.get("server_id"));

            String iconUrl = item.get("icon_url");
            if (iconUrl != null && !iconUrl.equals("")) {
                viewHolder.icon.setVisibility(View.VISIBLE);
                // Picasso loads the icon asynchronously and shows the placeholder until it
                // arrives.
                Picasso.with(context).load(iconUrl).placeholder(R.drawable.ic_noimage_small).into(viewHolder.icon);
            } else
                viewHolder.icon.setVisibility(View.GONE);

            Log.d(LOG_TAG, "Point 9");

            if (itemTypeText != null && !itemTypeText.equals(""))
                viewHolder.itemType.setText(itemTypeText);
            else
                viewHolder.itemType.setText("");

            // A final copy lets the click listener update this row's labels after saving.
            final ViewHolder finalViewHolder = viewHolder;
            // The whole row is the tap target, not only the add view.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addPointToRoute(item, finalViewHolder);
                }
            });
        }

        return view;
    }

    /**
     * Refreshing list view.
     * @param array New sorted array.
     */
    public void refreshListView(MarkersSorted[] array){
        this.array = array;
        // Rebinds all visible rows, which re-runs the route lookup for each one.
        notifyDataSetChanged();
    }

    /**
     * The ViewHolder class for this adapter.
     */
    static class ViewHolder
    {
        /** The point title text view. */
        TextView title;
        /** The point distance text view. */
        TextView cite;
        /**
         * Shows the map name shared by all rows.
         */
        TextView itemType;
        ImageView icon;
        /**
         * Add button; after adding, it shows the route name on a gray background.
         */
        TextView open;
        /**
         * Shows the route the point belongs to, or the no-route label.
         */
        TextView routeNumber;
    }
}
