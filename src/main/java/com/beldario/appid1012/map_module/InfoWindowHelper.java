/*
 * Drives one bottom info panel that the map activity shows for a tapped marker, filled in one of
 * several ways depending on the activity type. Each show method stores the tapped row in the
 * shared item field, makes the panel visible and binds listeners that read item when they fire, so
 * the latest call decides what every listener acts on. Route mode also shares data, stack,
 * newOrder and isChangeEditMode: the arrows move newOrder, and apply or delete rewrites my_order
 * in the route points table from stack. Database writes always end in refreshMaps or a direct
 * marker refresh on whichever map fragment is present. Routing checks for an offline routing
 * graph, may switch to the offline map, and then waits on a background thread before asking the
 * map fragment for a route.
 */
package com.beldario.appid1012.map_module;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.google.android.gms.maps.GoogleMap;
import com.beldario.appid1012.R;
import com.beldario.appid1012.database.RoutePointsTable;
import com.beldario.appid1012.database.RouteTable;
import com.beldario.appid1012.display.TitleColorStore;
import com.beldario.appid1012.helper.Helper;
import com.beldario.appid1012.helper.MyPreferencesManager;
import com.beldario.appid1012.helper.Settings;
import com.beldario.appid1012.map_module.contact_page.RouteContactActivity;
import com.beldario.appid1012.map_module.easymap.EasyMapActivity;
import com.beldario.appid1012.map_module.route.AttractionsRouteMapActivity;
import com.beldario.appid1012.map_module.route.FavoriteRouteMapActivity;
import com.beldario.appid1012.map_module.route.RouteMapActivity;
import com.beldario.appid1012.map_module.route.RoutePointSaveHelper;

import java.io.File;
import java.text.DecimalFormat;
import java.util.HashMap;

import org.mapsforge.map.android.view.MapView;

/**
 * One helper per map activity; all show methods reuse the single view inflated by the constructor
 * and differ only in which ids they look up and which listeners they bind.
 */
public class InfoWindowHelper {

    final String LOG_TAG = "InfoWindowHelper";

    /**
     * Assigned in every constructor branch and attached to the root layout once, so the show
     * methods only toggle its visibility and rebind its children.
     */
    public View infoWindow;

    ImageView image;
    LinearLayout controlLayout, favorite;
    ImageView favoriteIcon;
    TextView titleUi, coordinateUi;
    RelativeLayout layout;
    /**
     * Route point row ids by position: index i holds the point stored with my_order i, and
     * updateDbForNewOrder writes each index back as my_order.
     */
    String[] stack;
    LinearLayout separator;
    LinearLayout routing;
    /**
     * Last known position; 0 means no fix, and an old value is kept when the location manager
     * later returns nothing.
     */
    double myLatitude = 0;
    double myLongitude = 0;

    /**
     * Rows of the route being edited, set by showInfoWindowForRoute or getAllMarkers; its size
     * bounds the arrows in checkOrderBtns.
     */
    private SparseArray<HashMap<String, String>> data;
    MyLocationManager myLocationManager;
    HashMap<String, String> item;
    /**
     * Zero-based position picked with the arrows; it starts at the point's my_order on each
     * showInfoWindowForRoute call.
     */
    int newOrder=0;
    /**
     * True once an arrow has moved, which turns the apply button from opening the day dialog into
     * saving the new order.
     */
    boolean isChangeEditMode = false;
    SuperMapActivity superMapActivity;

    /**
     * Chooses the layout by activity type: route map gets the day item layout, favorite and
     * attractions route maps the favorite layout, every other activity the default one.
     */
    public InfoWindowHelper(SuperMapActivity superMapActivityParam, RelativeLayout rootView, MyLocationManager myLocationManager) {
        superMapActivity = superMapActivityParam;
        this.myLocationManager = myLocationManager;
        LayoutInflater inflater = (LayoutInflater) superMapActivity.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        if (superMapActivity instanceof RouteMapActivity) {
            infoWindow = inflater.inflate(R.layout.route_day_item_infowindow, null);
        } else if (superMapActivity instanceof FavoriteRouteMapActivity || superMapActivity instanceof AttractionsRouteMapActivity) {
            infoWindow = inflater.inflate(R.layout.favorite_route_infowindow, null);
        } else {
            infoWindow = inflater.inflate(R.layout.infowindow, null);
        }
        // Full width, wrap height, pinned to the bottom of the root layout.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        // Only on EasyMapActivity, with ads active and a non-empty banner preference, the panel is
        // lifted 50 dp off the bottom edge.
        if (superMapActivity instanceof EasyMapActivity) {
            String bannerAdmobNumber = superMapActivity.myPreferencesManager.loadStringPreferences("admob_number_banner");
            if(superMapActivity.isAdActive() && !bannerAdmobNumber.equals("")) {
            Helper help = new Helper(superMapActivity);
            layoutParams.setMargins(0, 0, 0, (int) help.dipToPixel(50));
        }}

        rootView.addView(infoWindow, layoutParams);
        // Starts hidden; restoreInfoWindow makes it visible when a marker is shown.
        infoWindow.setVisibility(View.GONE);
    }

    /**
     * Looks the point up by server_id without a map_id filter, so a point already in any route
     * brings up the dialog instead of being saved again. Otherwise the helper saves it to routeId
     * and checkItemInRoute relabels the button with the route's name.
     */
    final void addPointToRoute(final HashMap<String, String> itemData, final String routeId, final Button addBtn) {

        // The map trigger is saved before the lookup, on both branches.
        superMapActivity.saveMapTriggerForAddPointToRoute();

        //check db, does the point exists in route
        RoutePointsTable routePointsTable = new RoutePointsTable(superMapActivity);
        SparseArray<HashMap<String, String>> hashMapSparseArray = routePointsTable.select(new String[]{"id"}, "server_id=?", new String[]{itemData.get("server_id")});

        if (hashMapSparseArray.size() == 0) {
            String serverId = itemData.get("server_id");
            RoutePointSaveHelper routePointSaveHelper = new RoutePointSaveHelper(superMapActivity);
            routePointSaveHelper.savePointByServerId(serverId, routeId);
            //check route exists
            checkItemInRoute(addBtn, serverId);
        } else {
            // показать сообщение, что точка уже в маршруте
            AlertDialog.Builder builder = new AlertDialog.Builder(superMapActivity);
            String message = superMapActivity.getString(R.string.point_already_added_to_route);
            builder.setMessage(message);
            // The listener is empty; OK only closes the dialog.
            builder.setPositiveButton(superMapActivity.getString(R.string.default_ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
            builder.show();
        }

    }

    /**
     * Labels the add button from the database: if a point row with this server id exists, the
     * first match's map_id is used to find the route name. A missing route leaves the button
     * unchanged; no point row resets it to the default add text.
     */
    private void checkItemInRoute(Button addBtn, String serverId) {

        //check db, does the point exist route
        RoutePointsTable routePointsTable = new RoutePointsTable(superMapActivity);
        // Creates the table before reading, because the favorite route panel calls this before any
        // point may have been saved.
        routePointsTable.createTableIfNotExists();
        SparseArray<HashMap<String, String>> sparseArray = routePointsTable.select(new String[]{"map_id"}, "server_id=?", new String[]{serverId});

        if (sparseArray.size() > 0) {
            Log.d(LOG_TAG, "Point 5");
            HashMap<String, String> pointsHashMap = sparseArray.get(0);

            RouteTable routeTable = new RouteTable(superMapActivity);
            SparseArray<HashMap<String, String>> routesSparse;
            // When the table version is above 1, the route lookup is also limited to the current
            // app id.
            if (routePointsTable.getVersion()>1) {
                routesSparse = routeTable.select(new String[]{"name"}, "id=? AND app_id=?", new String[]{pointsHashMap.get("map_id"), new Settings().getAppId(superMapActivity),});
            } else {
                routesSparse = routeTable.select(new String[]{"name"}, "id=?", new String[]{pointsHashMap.get("map_id")});
            }
            routeTable.closeDatabase();
            if (routesSparse.size() > 0) {
                HashMap<String, String> routesHashMap = routesSparse.get(0);
                String routeName = routesHashMap.get("name");
                // Route name in upper case on gray marks the point as already added; this gray
                // replaces the title color the caller set.
                addBtn.setText(routeName.toUpperCase());
                addBtn.setBackgroundColor(Color.GRAY);
            } // if route exists
        } else {
            // не в маршруте
            addBtn.setText(superMapActivity.getString(R.string.default_add));
        } // if point exists in route
    }

    /**
     * Hides down at the last position and up at the first. Example with 3 points: newOrder 2 gives
     * 3 == size, so down is hidden; newOrder 0 hides up; with a single point both are hidden.
     */
    final void checkOrderBtns(View upBtn, View downBtn) {
        // check buttons visibility
        if ((newOrder + 1) == data.size()) {
            downBtn.setVisibility(View.INVISIBLE);
        }
        else {
            downBtn.setVisibility(View.VISIBLE);
        }
        if (newOrder == 0) {
            upBtn.setVisibility(View.INVISIBLE);
        }
        else {
            upBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removes only the database row; callers renumber and refresh the maps afterwards.
     */
    final void deleteItem(String id) {
        RoutePointsTable db = new RoutePointsTable(superMapActivity);
        db.delete("id=?", new String[]{id});
        db.closeDatabase();
    }

    /**
     * Fills the data field with the route's rows sorted by my_order and returns it; if the table
     * is missing, data keeps its previous value.
     */
    private SparseArray<HashMap<String, String>> getAllMarkers(String id) {
        RoutePointsTable db = new RoutePointsTable(superMapActivity);
        if(db.isTableExists()) {
            data = db.select(RoutePointsTable.allUserColumns, "map_id=?", new String[] {id}, null, null, "my_order ASC", null);
        }
        db.closeDatabase();
        return data;
    }

    /**
     * Rebuilds stack from data, reading entries under keys 0 to size-1, so stack index i matches
     * the i-th row in my_order order.
     */
    final void getNewStack() {
        stack = new String[data.size()];

        for (int i = 0; i < data.size(); i++) {
            HashMap<String, String> item = data.get(i);
            Log.d(LOG_TAG,"stack= " + item.get("id"));
            Log.d(LOG_TAG,"my_order= " + item.get("my_order"));
            stack[i] = item.get(("id"));
        }
    }

    /**
     * Binds the default layout's views; showInfoWindow and showInfoWindowForGuide call it before
     * setupViews, which dereferences these fields.
     */
    private void initViews() {
        image = (ImageView) infoWindow.findViewById(R.id.map_list_icon);
        controlLayout = (LinearLayout) infoWindow.findViewById(R.id.infowindow_control);
        titleUi = (TextView) infoWindow.findViewById(R.id.map_list_title);
        coordinateUi = (TextView) infoWindow.findViewById(R.id.map_list_address);
        favorite = (LinearLayout) infoWindow.findViewById(R.id.map_list_favorite);
        favoriteIcon = (ImageView) infoWindow.findViewById(R.id.map_list_favorite_icon);
        routing = (LinearLayout) infoWindow.findViewById(R.id.map_list_routing);
        layout = (RelativeLayout) infoWindow.findViewById(R.id.map_list_item_layout);
        separator = (LinearLayout) infoWindow.findViewById(R.id.infowindow_separator);
    }

    /**
     * Reloads the activity's marker list first, then refreshes each map fragment present: the
     * offline MapView asynchronously, the Google map with forMoving passed through.
     */
    private void refreshMaps(View fragmentMapView, GoogleMap fragmentGoogleMapView, boolean forMoving) {
        superMapActivity.getAllMarkers();
        if (fragmentMapView != null && fragmentMapView instanceof MapView) {
            if (superMapActivity.mapOsmForgeFragment != null) {
                superMapActivity.mapOsmForgeFragment.refreshAllMarkersAsync();
            }
        }

        if (fragmentGoogleMapView != null) {
            if (superMapActivity.myMapFragment != null) {
                superMapActivity.myMapFragment.refreshAllMarkers(forMoving);
            }
        }
    }

    /**
     * Fills title, coordinates and icon for any point; the click, favorite, type and routing
     * controls are wired only when serverId is non-empty.
     */
    private void setupViews(View fragmentOsmMapView, GoogleMap fragmentGoogleMapView, final String serverId) {
        Log.d(LOG_TAG, "server id = " + serverId);

        Object objName = item.get("name");
        if (objName != null) {
            String name = objName.toString();
            titleUi.setText(name);
        }

        // String.valueOf turns a missing key into the text "null" instead of throwing.
        String latitude = String.valueOf(item.get("latitude"));
        String longitude = String.valueOf(item.get("longitude"));
        coordinateUi.setText(latitude + ", " + longitude);

        // An empty or missing URL loads the bundled no-image drawable.
        String iconUrl = item.get("icon_url");
        if (iconUrl != null && !iconUrl.equals("")) {
            Picasso.with(superMapActivity).load(item.get("icon_url")).into(image);
        } else {
            Picasso.with(superMapActivity).load(R.drawable.ic_noimage_small).into(image);
        }

        // Points without a server id get the control row hidden and no listeners.
        if (!(serverId == null || serverId.isEmpty())) {

            final String appId = new Settings().getAppId(superMapActivity);
            superMapActivity.sendEvent("open infowindow", appId, serverId);
            final MyPreferencesManager manager = new MyPreferencesManager(superMapActivity);

            // On the favorite route map, a tap returns the point's coordinates and server id as
            // the activity result and finishes; elsewhere it opens the contact page. Float.valueOf
            // throws if latitude or longitude is missing.
            layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!(serverId == null || serverId.isEmpty())) {
                        if (superMapActivity instanceof FavoriteRouteMapActivity) {
                            Intent intent = new Intent();
                            intent.putExtra("latitude", Float.valueOf(item.get("latitude")));
                            intent.putExtra("longitude", Float.valueOf(item.get("longitude")));
                            intent.putExtra("search_server_id", serverId);
                            superMapActivity.setResult(Activity.RESULT_OK, intent);
                            superMapActivity.finish();
                        } else {
                            superMapActivity.sendEvent("map", "info window", "open details press");
                            superMapActivity.openContactPageActivity(item);
                        }
                    }
                }
            });

            // The favorite route map hides the control row even for server points.
            if (superMapActivity instanceof FavoriteRouteMapActivity) {
                controlLayout.setVisibility(View.GONE);
                separator.setVisibility(View.GONE);
            } else {
                controlLayout.setVisibility(View.VISIBLE);
                separator.setVisibility(View.VISIBLE);
            }

            FavoriteHelper favoriteHelper = new FavoriteHelper(superMapActivity);
            favoriteHelper.checkMarker(serverId, favoriteIcon);
            favoriteHelper.setFavoriteClickListener(favorite, item, favoriteIcon);

            String pointType = new MapHelper().getPointTypeByServerId(superMapActivity, serverId);
            TextView typeUi = (TextView) infoWindow.findViewById(R.id.map_list_type);
            if (typeUi != null) {
                typeUi.setText(pointType);
            }

            // The graph folder path comes from the saved offline map name with the zip suffix
            // stripped, e.g. "city.zip" gives external storage "/mobotex/city-gh/city-gh/". No
            // folder means a car route straight away; otherwise the user picks foot or car.
            routing.setOnClickListener(new View.OnClickListener() {
                // Kept so the choice listener can dismiss its own dialog; builder.show() assigns
                // it before any item can be tapped.
                AlertDialog alertDialog;
                @Override
                public void onClick(View v) {
                    superMapActivity.sendEvent("map","info window","routing press");

                    String offlineFilenameLoaded = manager.loadStringPreferences("offline_map_name");
                    offlineFilenameLoaded = offlineFilenameLoaded.replaceAll(".zip", "");
                    File hopperGraphDir = new File(Environment.getExternalStorageDirectory(), "/mobotex/"+offlineFilenameLoaded+"-gh/"+offlineFilenameLoaded+"-gh/");
                    if (!hopperGraphDir.exists()) {
                        startMakeRoute(manager, "car");
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(superMapActivity);
                        String[] values = new String[]{superMapActivity.getString(R.string.default_by_foot), superMapActivity.getString(R.string.default_by_car)};

                        // -1 preselects nothing; index 0 is foot and any other index is car,
                        // matching the order of values.
                        builder.setSingleChoiceItems(values, -1, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                Log.d(LOG_TAG, "i= " + which);
                                if (which == 0) {
                                    startMakeRoute(manager, "foot");
                                    alertDialog.dismiss();
                                } else {
                                    startMakeRoute(manager, "car");
                                    alertDialog.dismiss();
                                }
                            }
                        });
                        alertDialog = builder.show();
                    }
                }
            });
        } else {
            controlLayout.setVisibility(View.GONE);
            separator.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Refreshes the position, moves to the offline map if needed, loads the routing graph for the
     * transport mode, and then a background thread asks the offline fragment for a route from here
     * to the shown point.
     */
    final void startMakeRoute(final MyPreferencesManager manager, final String transportation) {
        // получить текущие координаты
        Log.d(LOG_TAG, "myLocationManager= " + myLocationManager);
        if (myLocationManager != null && myLocationManager.getLocation() != null) {
            Log.d(LOG_TAG, "myLocationManager.getLocation()= " + myLocationManager.getLocation());
            Log.d(LOG_TAG, "Получим текущие координаты");
            myLatitude = myLocationManager.getLocation().getLatitude();
            myLongitude = myLocationManager.getLocation().getLongitude();
        }

        // Either coordinate equal to exactly 0 counts as no position and only shows the toast.
        if (myLatitude != 0 && myLongitude != 0) {
            // Both branches store map type 2 and rebuild the fragment; the online branch also
            // flips mapTrigger, and the offline branch rebuilds only when
            // checkOfflineMapTypeInMemory returns 1.
            if (superMapActivity.mapTrigger.equals("online_map")) {
                superMapActivity.allocateOfflineMapButton();
                superMapActivity.mapTrigger = "offline_map";

                manager.saveIntPreferences("map_setting_type_user", 2);
                superMapActivity.replaceFragment();
            } else {
                if (superMapActivity.checkOfflineMapTypeInMemory() == 1) {
                    manager.saveIntPreferences("map_setting_type_user", 2);
                    superMapActivity.replaceFragment();
                }
            }

            // тут, наверное, нужно прогрузить GraphHopper из папки с картой
            if (superMapActivity.mapOsmForgeFragment != null) {
                superMapActivity.mapOsmForgeFragment.loadGraphStorage(transportation);

                // нужно как-то дождаться загрузки
                Thread waitHopper = new Thread() {

                    int seconds = 0;

                    @Override
                    public void run() {
                        while (!superMapActivity.mapOsmForgeFragment.isReady() && seconds<6) {
                            seconds++;
                            try {
                                sleep(1000);
                            } catch (InterruptedException e) {
                                // do nothing
                            }
                            Log.d(LOG_TAG, "x= " + seconds);
                        }

                        // The destination is read from item when the wait ends, so it is whatever
                        // point is shown then; Double.valueOf throws on a missing coordinate.
                        superMapActivity.mapOsmForgeFragment.readyToRoute(myLatitude, myLongitude, Double.valueOf(item.get("latitude")), Double.valueOf(item.get("longitude")));
                    }
                };

                waitHopper.start();
            }
        } else {
            Toast.makeText(superMapActivity, superMapActivity.getString(R.string.map_my_position_not_found), Toast.LENGTH_SHORT).show();
        }
    }

    public void hideInfoWindow() {
        if (infoWindow != null) infoWindow.setVisibility(View.GONE);
    }

    public void restoreInfoWindow() {
        if (infoWindow != null) infoWindow.setVisibility(View.VISIBLE);
    }

    /**
     * item must be set before setupViews, whose listeners read the field when clicked.
     */
    public void showInfoWindow(HashMap<String, String> itemData, View fragmentOsmMapView, GoogleMap fragmentGoogleMapView) {
        item = itemData;

        restoreInfoWindow();
        String serverId = item.get("server_id");
        initViews();
        setupViews(fragmentOsmMapView, fragmentGoogleMapView, serverId);
    }

    /**
     * Favorite route mode uses its own layout ids rather than initViews. Add and cancel get the
     * title color, cancel finishes the activity, and add saves the point to routeId.
     */
    public void showInfoWindowForFavoriteRoute(HashMap<String, String> itemData, final String routeId) {
        item = itemData;

        restoreInfoWindow();
        TitleColorStore titleColorStore = new TitleColorStore(superMapActivity);
        int titleColor = titleColorStore.getTitleColor();
        String category = "map";
        String action = "info window";
        String label = "loads";
        superMapActivity.sendEvent(category, action, label);

        final ImageView image = (ImageView) infoWindow.findViewById(R.id.favorite_route_infowindow_icon);
        final TextView titleUi = (TextView) infoWindow.findViewById(R.id.favorite_route_infowindow_title);
        final TextView address = (TextView) infoWindow.findViewById(R.id.favorite_route_infowindow_address);
        TextView routeInfo = (TextView) infoWindow.findViewById(R.id.favorite_route_infowindow_routeinfo);
        final Button addButton = (Button) infoWindow.findViewById(R.id.favorite_route_infowindow_add);
        addButton.setBackgroundColor(titleColor);

        // Runs after the title-color tint so a point already in a route gets the gray route-name
        // label instead.
        checkItemInRoute(addButton, item.get("server_id")); // item - пункт, по которому кликнули

        addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addPointToRoute(item, routeId, addButton);
                }
            });

        Button cancel = (Button) infoWindow.findViewById(R.id.favorite_route_infowindow_cancel);
        cancel.setBackgroundColor(titleColor);

        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                superMapActivity.finish();
            }
        });
        String iconUrl = item.get("icon_url");
        if (iconUrl != null && !iconUrl.equals("")) {
            Picasso.with(superMapActivity).load(item.get("icon_url")).into(image);
        } else {
            Picasso.with(superMapActivity).load(R.drawable.ic_noimage_small).into(image);
        }

        Object objName = item.get("name");
        if (objName != null) {
            String name = objName.toString();
            titleUi.setText(name);
        }

        String latitude = String.valueOf(item.get("latitude"));
        String longitude = String.valueOf(item.get("longitude"));
        address.setText(latitude + ", " + longitude);
    }



    /**
     * Default setup plus a day row; tapping it opens the day dialog with this helper and both map
     * views, or shows a toast when the app id is empty.
     */
    public void showInfoWindowForGuide(HashMap<String, String> itemData, final View fragmentOsmMapView, final GoogleMap fragmentGoogleMapView) {
        item = itemData;
        restoreInfoWindow();
        final String serverId = item.get("server_id");
        initViews();
        setupViews(fragmentOsmMapView, fragmentGoogleMapView, serverId);
        final RoutePointSaveHelper helper = new RoutePointSaveHelper(superMapActivity);

        LinearLayout layout = (LinearLayout)infoWindow.findViewById(R.id.map_list_day);
        layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    final String appId = new Settings().getAppId(superMapActivity);
                    if (!appId.equals("")) {
                        helper.showDialogWithDays(item.get("map_id"), appId, serverId, InfoWindowHelper.this, fragmentOsmMapView, fragmentGoogleMapView);
                    } else {
                        Toast.makeText(superMapActivity,"Error, empty app id",Toast.LENGTH_SHORT).show();
                    }

                    }
            });
        layout.setVisibility(View.VISIBLE);

        TextView tv = (TextView)infoWindow.findViewById(R.id.infowindow_day_tv);
        // The day label is looked up by server id each time the panel is shown.
        tv.setText(helper.getDayByServerId(serverId));
    }

    /**
     * Shows a route stop with a reorder control. routePoints must be ordered by my_order so that
     * stack indexes match positions.
     */
    public void showInfoWindowForRoute(final HashMap<String, String> itemData, final View fragmentOsmMapView, final GoogleMap fragmentGoogleMapView, final SparseArray<HashMap<String, String>> routePoints, String markerType) {
        item = itemData;

        // data and stack are set before the order is read, so the arrows and swaps work on this
        // route's points.
        data = routePoints;
        getNewStack();
        restoreInfoWindow();
        // Each show resets edit mode, so apply starts with the marker type label and a gray tint.
        isChangeEditMode = false;
        // Throws if my_order is missing or not an integer. The value must lie in
        // 0..routePoints.size()-1 for the stack swaps below.
        final int order = Integer.parseInt(item.get("my_order"));
        newOrder = order;

        LinearLayout layoutFromTo = (LinearLayout) infoWindow.findViewById(R.id.route_day_from_to);
        final ImageView downBtn = (ImageView) infoWindow.findViewById(R.id.route_day_order_down);
        final TextView orderUi = (TextView) infoWindow.findViewById(R.id.route_day_order);
        // Shown one-based: my_order 0 displays "1".
        orderUi.setText((order + 1) + "");

        final Button apply = (Button) infoWindow.findViewById(R.id.route_day_apply);
        apply.setText(markerType);
        Drawable applyBackground = apply.getBackground();
        applyBackground.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
        apply.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Apply swaps the original slot with the chosen one rather than shifting the
                    // points between them: stack [a,b,c] with order 0 and newOrder 2 becomes
                    // [c,b,a]. Every position is then written back as my_order, the maps refresh
                    // and distances are recalculated.
                    if (isChangeEditMode) {
                        String temp = stack[newOrder];
                        stack[newOrder] = stack[order];
                        stack[order] = temp;

                        updateDbForNewOrder(fragmentOsmMapView, fragmentGoogleMapView, /*forMoving*/true);
                        ((RouteMapActivity) superMapActivity).calcDistanceBtwMarkers();
                    } else {
                        final String appId = new Settings().getAppId(superMapActivity);
                        String serverId = item.get("server_id");
                        final RoutePointSaveHelper helper = new RoutePointSaveHelper(superMapActivity);
                        // The toast appears only when both the app id and the server id are empty;
                        // otherwise the day dialog opens.
                        if (appId.equals("") && serverId.isEmpty()) {
                            Toast.makeText(superMapActivity, "Error, empty app id", Toast.LENGTH_SHORT).show();
                        } else {
                            helper.showDialogWithDays(item.get("map_id"), appId, serverId, InfoWindowHelper.this, fragmentOsmMapView, fragmentGoogleMapView);
                        }
                    }
                }
            });
        // image
        ImageView icon = (ImageView) infoWindow.findViewById(R.id.route_day_icon);
        String iconUrl = item.get("icon_url");
        // Unlike the other modes, a missing icon URL hides the view instead of loading the
        // no-image drawable.
        if (iconUrl != null && !iconUrl.equals("")) {
            icon.setVisibility(View.VISIBLE);
            Picasso.with(superMapActivity).load(iconUrl).placeholder(R.drawable.ic_noimage_small).into(icon);
        } else {
            icon.setVisibility(View.GONE);
        }

        // order
        final LinearLayout orderLayout = (LinearLayout) infoWindow.findViewById(R.id.route_day_order_main);

        final ImageView upBtn = (ImageView) infoWindow.findViewById(R.id.route_day_order_up);
        // Initial arrow visibility comes from the starting position.
        checkOrderBtns(upBtn, downBtn);

        upBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Log.d(LOG_TAG, "order up");
                    // Any arrow move sets the apply button to OK with the title color and turns on
                    // edit mode; moving back to the start leaves edit mode on, so apply then swaps
                    // the slot with itself and only rewrites the orders.
                    if (newOrder > 0) {
                        newOrder--;
                        orderUi.setText(String.valueOf(newOrder + 1));
                        apply.setText(superMapActivity.getString(android.R.string.ok));
                        Drawable applyBackground = apply.getBackground();
                        int color = new TitleColorStore(superMapActivity).getTitleColor();
                        applyBackground.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

                        isChangeEditMode = true;
                    }
                    checkOrderBtns(upBtn, downBtn);
                }
            });

        downBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Log.d(LOG_TAG, "order down");

                    // checkOrderBtns then hides this arrow once newOrder reaches the last position
                    // of data.
                    if (newOrder < stack.length) {
                        newOrder++;
                        orderUi.setText(String.valueOf(newOrder + 1));
                        apply.setText(superMapActivity.getString(android.R.string.ok));
                        Drawable applyBackground = apply.getBackground();
                        int color = new TitleColorStore(superMapActivity).getTitleColor();
                        applyBackground.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

                        isChangeEditMode = true;
                    }

                    checkOrderBtns(upBtn, downBtn);
                }
            });
        // Opens the route contact page by local row id and map_id; Integer.valueOf throws if id is
        // missing.
        icon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(superMapActivity, RouteContactActivity.class);
                    intent.putExtra("id", Integer.valueOf(item.get("id")));
                    intent.putExtra("map_id", item.get("map_id"));
                    superMapActivity.startActivity(intent);
                }
            });

        // delete item from db
        orderLayout.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(superMapActivity);
                    String message = superMapActivity.getString(R.string.default_delete)+"?";
                    builder.setMessage(message);
                    builder.setPositiveButton(superMapActivity.getString(R.string.default_ok), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            // Deletes the row at this point's original slot, then rebuilds stack
                            // one shorter without that id and renumbers the rest so no gap is
                            // left: deleting b from [a,b,c] stores a as 0 and c as 1.
                            deleteItem(stack[order]);

                            String[] newStack = new String[stack.length - 1];
                            int newIndex = 0;
                            for (int i = 0; i < stack.length; i++) {
                                String value = stack[i];
                                Log.d(LOG_TAG, "i= " + i);
                                Log.d(LOG_TAG, "value= " + value);

                                // Entries are compared by id text, not by position.
                                if (!value.equals(stack[order])) {
                                    Log.d(LOG_TAG, "new i= " + i);
                                    Log.d(LOG_TAG, "new value= " + value);
                                    newStack[newIndex] = value;
                                    newIndex++;
                                }
                            }
                            stack = newStack;

                            updateDbForNewOrder(fragmentOsmMapView, fragmentGoogleMapView, true);
                            // Rebuilt from the route's points as stored after the delete.
                            data = getAllMarkers(item.get("map_id"));
                            getNewStack();
                            ((RouteMapActivity) superMapActivity).calcDistanceBtwMarkers();
                        }
                    });
                    builder.setNegativeButton(superMapActivity.getString(R.string.default_cancel), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    });
                    builder.show();
                    return true;
                }
            });
        TextView titleUi = (TextView) infoWindow.findViewById(R.id.route_day_name);
        titleUi.setText(item.get("name"));

        // from -> to
        int from = order + 1;
        int to = order + 2;

        TextView textFrom = (TextView) infoWindow.findViewById(R.id.route_day_from);
        textFrom.setText(from+"");
        TextView textTo = (TextView) infoWindow.findViewById(R.id.route_day_to);
        textTo.setText(to+"");

        // distance
        TextView distanceUi = (TextView) infoWindow.findViewById(R.id.route_day_distance);

        // A missing or unparsable distance stays 0 and is shown as "0".
        double distanceDouble = 0;
        try {
            distanceDouble = Double.parseDouble(item.get("distance"));
        } catch (Exception e) {

        }
        // At most two decimals with trailing zeros dropped: 1234.5678 gives "1234.57", 12.0 gives
        // "12".
        DecimalFormat decimalFormat = new DecimalFormat("#.##");
        String formattedDistance = decimalFormat.format(distanceDouble);

        // The last stop has no following leg, so the from/to row is hidden and the distance
        // cleared.
        if ((order + 1) < data.size()) {
            layoutFromTo.setVisibility(View.VISIBLE);
            distanceUi.setText(formattedDistance + " m.");
        } else {
            layoutFromTo.setVisibility(View.GONE);
            distanceUi.setText("");
        }
    }

    /**
     * Writes each stack index as my_order for that id, so the stack order becomes the stored
     * order; the table is closed before the maps refresh.
     */
    public void updateDbForNewOrder(View fragmentOsmMapView, GoogleMap fragmentGoogleMapView, boolean forMoving) {
        RoutePointsTable db = new RoutePointsTable(superMapActivity);
        for (int i = 0; i < stack.length; i++) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("my_order", i);
            Log.d(LOG_TAG, "order= " + i);

            db.update(contentValues, "id=?", new String[]{stack[i]});
        }
        db.closeDatabase();

        refreshMaps(fragmentOsmMapView, fragmentGoogleMapView, forMoving);
    }

    /**
     * Reloads the route's rows in my_order order and renumbers them 0..n-1, e.g. stored orders 0,
     * 2, 5 become 0, 1, 2. updateDbForNewOrder refreshes with forMoving true, then the fragments
     * are refreshed again with the caller's forMoving.
     */
    public void updateOrderAfterDrag(String id, final View fragmentOsmMapView, final GoogleMap fragmentGoogleMapView, boolean forMoving) {
        Log.d(LOG_TAG, "routeId B = " + id);

        data = getAllMarkers(id);
        getNewStack();
        updateDbForNewOrder(fragmentOsmMapView, fragmentGoogleMapView, true);

        if (fragmentOsmMapView != null && fragmentOsmMapView instanceof MapView) {
            if (superMapActivity.mapOsmForgeFragment != null) {
                superMapActivity.mapOsmForgeFragment.refreshAllMarkersAsync();
            }
        }

        if (fragmentGoogleMapView != null) {
            if (superMapActivity.myMapFragment != null) {
                superMapActivity.myMapFragment.refreshAllMarkers(forMoving);
            }
        }
    }
}
