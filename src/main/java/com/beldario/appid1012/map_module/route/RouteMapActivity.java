/*
 * Shows one route's points on a map and in a list, with a list header giving the route's total
 * length and estimated travel times by car and on foot. The inherited map setup loads points into
 * the shared data field through getAllMarkers, ordered by my_order, and then setMyAdapter builds
 * the list adapter and header from them. When no distance is stored yet at creation, a background
 * service is started and a broadcast receiver waits for its completion action to refresh the list,
 * the header and the map fragments' distance display. The action bar's add item offers favorites
 * or attraction maps as sources for new points, and each choice opens its own picker activity
 * carrying this route's id.
 */
package com.beldario.appid1012.map_module.route;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.beldario.appid1012.R;
import com.beldario.appid1012.database.MapList;
import com.beldario.appid1012.database.RoutePointsTable;
import com.beldario.appid1012.database.UserTable;
import com.beldario.appid1012.helper.IntentChooser;
import com.beldario.appid1012.helper.MyPreferencesManager;
import com.beldario.appid1012.helper.Settings;
import com.beldario.appid1012.helper.TipRightCornerActivity;
import com.beldario.appid1012.map_module.CircleSmallView;
import com.beldario.appid1012.map_module.CircleView;
import com.beldario.appid1012.map_module.SuperMapActivity;

import java.text.DecimalFormat;
import java.util.HashMap;

public class RouteMapActivity extends SuperMapActivity {
    final String LOG_TAG = "RouteMapActivity";

    /**
     * The constructor copies this into the inherited mapType, so the superclass knows it is
     * driving a route map.
     */
    public final String MAP_TYPE = "Route";

    /**
     * Stays null until setMyAdapter finds at least one point; both broadcast receivers skip their
     * list refresh while it is null.
     */
    RouteItemsAdapter routeItemsAdapter;

    TextView headerDistance;
    TextView headerCarTime;
    TextView headerFootTime;

    /**
     * Holds the source chooser returned by show(), so that its item listener can dismiss it as
     * soon as a choice is made.
     */
    AlertDialog alertDialog = null;

    /**
     * Both receivers are created in onCreate and unregister themselves when their completion
     * action arrives, so each service run needs a fresh registration first, as
     * calcDistanceBtwMarkers does.
     */
    BroadcastReceiver calcMarkersOrder;
    BroadcastReceiver calcDistanceBtwMarkers;

    /**
     * Filled in onCreate; the source chooser and the favorites fallback dialog open MapList on
     * this file.
     */
    String mainDbFileName = "";

    /**
     * Dismissed by the calcMarkersOrder receiver on both its completion and its error action.
     */
    ProgressDialog pd;

    /**
     * Read from the launching intent's "url" extra and passed on as "route_id" to both point
     * picker activities.
     */
    String routeId = "";

    public RouteMapActivity() {
        mapType = MAP_TYPE;
    }

    @Override
    protected BaseAdapter getMarkersAdapter() {
        return routeItemsAdapter;
    }

    @Override
    protected SparseArray<HashMap<String, String>> getAllMarkers() {
        // Rows for this mapId come back sorted by my_order ascending, which fixes their order in
        // the list; if the table is missing, data keeps whatever it held before.
        RoutePointsTable rpt = new RoutePointsTable(this);
        if (rpt.isTableExists()) {
            data = rpt.select(RoutePointsTable.allUserColumns,
                    "map_id=?", new String[]{mapId}, null, null, "my_order ASC", null);
        }
        rpt.closeDatabase();

        // Lets the list fragment update its empty-list text after the reload.
        if (mapListViewFragment != null) {
            mapListViewFragment.checkNoItemsText();
        }
        return data;
    }

    /**
     * Left empty, so points are loaded only through the synchronous getAllMarkers.
     */
    @Override
    protected void getAllMarkersAsync() {
    }

    @Override
    public void setTag() {
        TAG = LOG_TAG;
    }

    @Override
    protected void setMyAdapter(Location location, CircleView circle1, CircleSmallView circle2) {
        // With no points, no adapter or header is built at all.
        if (data != null && data.size() > 0) {
            routeItemsAdapter = new RouteItemsAdapter(RouteMapActivity.this, data);

            if(lv != null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View v = inflater.inflate(R.layout.route_listview_header, null, false);
                headerDistance = (TextView) v.findViewById(R.id.route_listview_header_distance);
                headerCarTime = (TextView) v.findViewById(R.id.route_listview_header_car);
                headerFootTime = (TextView) v.findViewById(R.id.route_listview_header_foot);

                setNewDistanceInHeader();
                // The header is added before setAdapter because older ListView versions reject
                // addHeaderView once an adapter is set.
                lv.addHeaderView(v);

                hideCircles();

                lv.setAdapter(routeItemsAdapter);
            }
        }
    }

    /**
     * Estimates travel time from the total length at a fixed 40 km/h by car and 5 km/h on foot,
     * truncating to whole minutes. Example: "12,5" becomes 12.5 km; car gives 18.75 minutes, shown
     * "0:18"; foot gives 150 minutes, shown "2:30". If the length is zero or cannot be parsed,
     * distanceKm stays 0 and both times show "-:--".
     */
    protected void setNewDistanceInHeader() {
        String dist = getAllDistance();

        double distanceKm = 0;

        if (headerDistance != null) {
            headerDistance.setText(dist + " km.");
        }

        //Подсчитываем время в пути
        try {
            // DecimalFormat in getAllDistance may produce a comma decimal separator under some
            // locales, which parseDouble would reject, hence the replace.
            distanceKm = Double.parseDouble(dist.replace(",", "."));
        } catch (Exception e) {
        }
        String time_car = "-:--";
        String time_foot = "-:--";

        double timeInMinutes = 0;
        int hours = 0;
        int minutes = 0;

        if (distanceKm != 0) {
            timeInMinutes = distanceKm / 40. * 60;
            // The cast binds before the division, so this is integer division of whole minutes
            // into hours, and the modulo leaves the remaining minutes.
            hours = (int) timeInMinutes / 60;
            minutes = (int) timeInMinutes % 60;
            time_car = String.format("%d:%02d", hours, minutes);

            timeInMinutes = distanceKm / 5. * 60;
            hours = (int) timeInMinutes / 60;
            minutes = (int) timeInMinutes % 60;
            time_foot = String.format("%d:%02d", hours, minutes);
        }

        if (headerCarTime != null) {
            headerCarTime.setText(time_car);
        }
        if (headerFootTime != null) {
            headerFootTime.setText(time_foot);
        }
    }

    /**
     * Registering before starting the service ensures the completion broadcast has a listener when
     * it arrives; the receiver removes itself afterwards.
     */
    public void calcDistanceBtwMarkers() {
        IntentFilter intFilt = new IntentFilter();
        intFilt.addAction("com.beldario.CALC_DISTANCE_BTW_MARKERS_COMPLETE");
        this.registerReceiver(calcDistanceBtwMarkers, intFilt);

        startCalcService();
    }

    /**
     * Sums the distance column of this route's rows and divides by 1000 for the kilometre figure
     * shown in the header. Example: rows of 1500 and 2730 give 4230, formatted as "4.23". Summing
     * stops at the first row whose distance is absent or unparsable, keeping the partial total.
     * Returns "0" when the table does not exist, which onCreate treats as "not yet calculated".
     */
    public String getAllDistance() {
        String result = "0";
        RoutePointsTable rpt = new RoutePointsTable(this);
        if (rpt.isTableExists()) {

            SparseArray<HashMap<String, String>> distances =
                    rpt.select(
                            new String[]{
                                    "id",
                                    "distance"},
                            "map_id=?",
                            new String[]{
                                    mapId});
            rpt.closeDatabase();
            if (distances != null) {
                HashMap<String, String> point;
                Double total = 0.;
                // Rows are looked up by keys 0 to size minus one of the returned SparseArray.
                for (int i = 0; i < distances.size(); i++) {
                    point = distances.get(i);
                    try {
                        total += Double.parseDouble(point.get("distance"));
                    } catch (Exception e) {
                        break;
                    }
                }
                // The "#.##" pattern keeps at most two decimals and drops trailing zeros, so a
                // total under 5 metres formats as "0".
                result = new DecimalFormat("#.##").format((total / 1000));
            }
        }
        return result;
    }

    @Override
    public void setActionBarTitle() {
        // When the caller supplied a title extra, the action bar title is left untouched here.
        String titleFromOut = getIntent().getStringExtra("title");
        if(titleFromOut == null) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(getString(R.string.routes));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        // Only the add item is handled locally; every other item falls through to the superclass
        // result.
        switch (item.getItemId()) {
            case R.id.route_add:
                showDialog();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    public void showDialog() {
        // The query arguments; the attractions picker gets the clicked map's own type id.
        final String[] typesStrings = new String[]{"4", "3"};
        MapList mapList = new MapList(this, mainDbFileName);

        SparseArray<HashMap<String, String>> maps = mapList.select(
                new String[]{"map_name", "type_id"},
                "type_id=? OR type_id=?",
                typesStrings);

        mapList.closeDatabase();

        // One extra slot is reserved at position 0 for the favorites entry, so the map at row k
        // appears at position k + 1.
        final String[] namesArray = new String[maps.size() + 1];
        for (int i = 0; i < namesArray.length; i++) {

            if (i == 0) {
                namesArray[i] = getString(R.string.default_favorite);
            } else {
                namesArray[i] = maps.get(i - 1).get("map_name");
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.default_source));

        // No item is preselected (-1), and any click dismisses the dialog at once, so it behaves
        // as a plain pick list.
        builder.setSingleChoiceItems(namesArray, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (alertDialog != null) {
                    alertDialog.dismiss();
                }
                if (which == 0) {
                    favoriteSelected();
                } else {
                    attractionsSelected(maps.get(which - 1).get("type_id"), namesArray[which]);
                }

            }
        });
        alertDialog = builder.show();
    }

    /**
     * A non-empty "map_trigger_for_add_point_to_route" preference overrides the map kind;
     * otherwise premium users get "offline_map" and others "online_map".
     */
    final void attractionsSelected(String typeId, String mapName) {
        super.sendEvent("route activity", "add", "add from attractions, action bar press");

        Intent it = new Intent(this, AttractionsRouteMapActivity.class);
        String mapTrigger = myPreferencesManager.
                loadStringPreferences("map_trigger_for_add_point_to_route");
        if (mapTrigger.equals("")) {
            if (isUserPremium) {
                it.putExtra("map_trigger", "offline_map");
            } else {
                it.putExtra("map_trigger", "online_map");
            }
        } else {
            it.putExtra("map_trigger", mapTrigger);
        }
        it.putExtra("type_id", typeId);
        it.putExtra("title", mapName);
        it.putExtra("route_id", routeId);

        startActivity(it);
    }

    /**
     * With no favorite points, a dialog offers OK, which only logs an event, or a jump to the
     * first map of type 4 if one exists. Otherwise FavoriteRouteMapActivity opens with this route
     * id and a map trigger chosen by premium status alone, without the preference check used for
     * attractions.
     */
    final void favoriteSelected() {
        //если в избранном ничего нет, то выдаем сообщение и все
        if (!isFavoriteHavePoints()) {

            super.sendEvent("route activity", "add",
                    "add from favorites, action bar press, no points in favorites");

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.add_at_least_one_point_to_favorites));
            builder.setPositiveButton(getString(R.string.default_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sendEvent("route activity", "add", "add from favorites, action bar press, no points in favorites, ok pressed");
                }
            });
            builder.setNegativeButton(getString(R.string.go_to_attractions), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //поищем карты достопримечательностей
                    MapList mapList = new MapList(RouteMapActivity.this, mainDbFileName);
                    SparseArray<HashMap<String, String>> maps = mapList.select(
                            new String[]{"map_id", "map_name"},
                            "type_id=?",
                            new String[]{"4"});

                    mapList.closeDatabase();

                    if (maps.size() > 0) {

                        sendEvent("route activity", "add",
                                "add from favorites, action bar press, no points in favorites, go to attractions");
                        // Built from the first type-4 row's map_id and map_name; nothing happens
                        // when no such map exists.
                        IntentChooser iChooser = new IntentChooser(
                                RouteMapActivity.this,
                                "map", maps.get(0).get("map_id"),
                                maps.get(0).get("map_name")
                        );
                    }
                }
            });
            builder.show();
        } else {

            super.sendEvent("route activity", "add", "add from favorites, action bar press");

            Intent it = new Intent(this, FavoriteRouteMapActivity.class);
            it.putExtra("route_id", routeId);

            if (isUserPremium) {
                it.putExtra("map_trigger", "offline_map");
            } else {
                it.putExtra("map_trigger", "online_map");
            }
            startActivity(it);
        }
    }

    /**
     * True as soon as the user table has at least one row with favorite equal to "1".
     */
    private boolean isFavoriteHavePoints() {
        boolean result = false;
        //Возвращается результат true, если в избранном есть точки
        UserTable uTable = new UserTable(this);
        SparseArray<HashMap<String, String>> points = uTable.select(new String[]{"id"},
                "favorite=?",
                new String[]{"1"});
        uTable.closeDatabase();

        if (points.size() > 0) {
            result = true;
        }
        return result;
    }

    @Override
    protected void showInfoWindow(HashMap<String, String> marker, View v, GoogleMap gMap) {
        // The caller's title extra and the full point list go to the info window helper together
        // with the tapped marker's data.
        String titleFromOut = getIntent().getStringExtra("title");
        if (infoWindowHelper != null) {
            infoWindowHelper.showInfoWindowForRoute(marker, v, gMap, data, titleFromOut);
        }
    }

    @Override
    protected void hideInfoWindow() {
        Log.d(LOG_TAG, "Hide info window");
        if (infoWindowHelper != null) {
            infoWindowHelper.hideInfoWindow();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resolved right after the superclass setup and before any dialog can need the map list
        // database.
        mainDbFileName = new Settings().getDbFileName(RouteMapActivity.this, LOG_TAG);

        if (getIntent() != null) {
            routeId = getIntent().getStringExtra("url");
            Log.d(TAG, "routeId A = " + routeId);
        }

        showTip();

        // По завершению операции отсоединяемся
        calcMarkersOrder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // A new point order changes the distances between consecutive points, so a
                // completed order calculation chains straight into the distance calculation, but
                // only when the list adapter exists.
                if (action.equals("com.beldario.CALC_MARKERS_ORDER_COMPLETE")) {
                    Log.d(LOG_TAG, "Закончили расчет порядка обхода точек");
                    if (routeItemsAdapter != null) {
                        routeItemsAdapter.refreshListView();
                        calcDistanceBtwMarkers();
                    }
                    if (calcMarkersOrder != null) {
                        unregisterReceiver(calcMarkersOrder);
                    }

                    pd.dismiss();
                }

                // On error the receiver just unregisters and closes the progress dialog, leaving
                // the list as it was.
                if (action.equals("com.beldario.CALC_MARKERS_ORDER_ERROR")) {
                    if (calcMarkersOrder != null) {
                        unregisterReceiver(calcMarkersOrder);
                    }
                    pd.dismiss();
                }
            }
        };

        // По завершению операции отсоединяемся
        calcDistanceBtwMarkers = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("com.beldario.CALC_DISTANCE_BTW_MARKERS_COMPLETE")) {
                    Log.d(LOG_TAG, "Закончили расчет расстояния между точками");

                    if (routeItemsAdapter != null) {
                        routeItemsAdapter.refreshListView();
                        setNewDistanceInHeader();
                    }

                    // Whichever of the two map fragments is present is told to redraw the route
                    // distance.
                    if (mapOsmForgeFragment != null) {
                        mapOsmForgeFragment.showRoteDistance();
                    }
                    if (myMapFragment != null) {
                        myMapFragment.showRoteDistance();
                    }

                    if (calcDistanceBtwMarkers != null) {
                        unregisterReceiver(calcDistanceBtwMarkers);
                    }
                }
            }
        };

        // A stored total that is missing or rounds to "0" starts the background distance
        // calculation when the screen is created.
        String allDistance = getAllDistance();
        Log.d(LOG_TAG, "allDistance= " + allDistance);
        if (allDistance.equals("0")) {
            Log.d(LOG_TAG, "Начали расчет расстояния");
            calcDistanceBtwMarkers();
        }
    }

    /*
    * Функция для запуска сервиса расчета расстояния между точками
    * */
    private void startCalcService() {
        // Without a map id no service is started, and the receiver registered just before stays
        // registered.
        if (mapId != null) {

            Intent intent = new Intent(this, CalcRouteService.class);
            intent.putExtra("mapId", mapId);
            this.startService(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "onResume");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.route_items, menu);
        return super.onCreateOptionsMenu(menu);
    }

    private void showTip() {

        //тут проверка, показывали подсказку или нет
        MyPreferencesManager myPreferencesManager = new MyPreferencesManager(this);
        // The tip activity opens whenever the stored value is still 0; this method never writes
        // the key itself.
        int tipStatus = myPreferencesManager.loadIntPreferences("tip_routes_key_add_point");
        if (tipStatus == 0) {
            Intent tip = new Intent(this, TipRightCornerActivity.class);
            tip.putExtra("tip_key", 1);
            startActivity(tip);
        }
    }

}
