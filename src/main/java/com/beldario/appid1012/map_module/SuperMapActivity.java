/*
 * Base of every map screen: a list of points, the offline vector map and the online map, one at a
 * time in a container below a switcher bar. The subclass loads the points into data through
 * getAllMarkers, builds the list through setMyAdapter and shows the info window of a point; this
 * class reads the launch extras, builds the helpers, swaps the three fragments (mapTrigger names
 * the one shown), refreshes them when data changes, and runs the round buttons, the name filter,
 * the native ad over the map, the buy banner and the download and unzip of the offline map.
 *
 * Launch extras: map_trigger ("list", "offline_map" or "online_map"; default "list"), url (the map
 * id; route screens read it as their route id), isNeedShowSearch with backToMainMenu (opens the search screen at once), update_url with account_version (handed on
 * to MainActivity, which offers the update), title (read by SubActivity).
 * Results taken here: search_server_id from the search screen, the routing extras of
 * RoutingActivity (request 174) and the purchase (request 1001). Subclasses that override
 * onActivityResult without calling super handle these themselves.
 */
package com.beldario.appid1012.map_module;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.beldario.appid1012.MainActivity;
import com.beldario.appid1012.R;
import com.beldario.appid1012.billing.BillingHelper;
import com.beldario.appid1012.billing.OfflineMapChecker;
import com.beldario.appid1012.billing.PromptSource;
import com.beldario.appid1012.binder_module.BindHelper;
import com.beldario.appid1012.display.TitleColorStore;
import com.beldario.appid1012.helper.DownloadHelper;
import com.beldario.appid1012.helper.GeoPoint;
import com.beldario.appid1012.helper.Helper;
import com.beldario.appid1012.helper.IntentChooser;
import com.beldario.appid1012.helper.MapForgeDownloadHelper;
import com.beldario.appid1012.helper.Settings;
import com.beldario.appid1012.helper.SubActivity;
import com.beldario.appid1012.helper.UnZipHelper;
import com.beldario.appid1012.map_module.contact_page.FavoriteContactPageActivity;
import com.beldario.appid1012.map_module.contact_page.NormalContactPageActivity;
import com.beldario.appid1012.map_module.easymap.EasyMapActivity;
import com.beldario.appid1012.map_module.route.AttractionsRouteMapActivity;
import com.beldario.appid1012.promo.AdManager;

import java.io.File;
import java.util.HashMap;

public abstract class SuperMapActivity extends SubActivity {

    final String LOG_TAG = "SuperMapActivity";
    /**
     * Request codes of the screens started from here for a result.
     */
    final int ROUTING_REQUEST = 174;
    final int SEARCH_REQUEST = 4455;
    final int PURCHASE_REQUEST = 1001;
    /**
     * Zoom limits of calcCenterBtw2Point; the offline map allows 7 to 20.
     */
    final int MIN_CENTER_ZOOM = 7;
    final int MAX_CENTER_ZOOM = 17;

    /**
     * The points shown by the list and both maps; getAllMarkers fills it. It starts empty, never
     * null, because some subclasses read its size before loading.
     */
    public SparseArray<HashMap<String, String>> data = new SparseArray<HashMap<String, String>>();
    /**
     * The list of the list fragment, set by MapListViewFragment; null while a map is shown.
     */
    public ListView lv;
    public MapHelper mapHelper;
    public MyLocationManager myLocationManager;
    public InfoWindowHelper infoWindowHelper;
    /**
     * Only the fragment shown has its field set; the other two are null.
     */
    public MapOsmForgeFragment mapOsmForgeFragment;
    public MyMapFragment myMapFragment;
    public MapListViewFragment mapListViewFragment;
    public String mapId;
    /**
     * Set by the subclass constructors; kept for the subclasses.
     */
    public String mapType;
    public String mapTrigger;
    public String serverIdTemp;
    public String fromLongClickServerId;
    public String fromSearchServerId;
    public String admobNumberNativeOffline;
    public LinearLayout textQueryLayout;
    public TextView textQueryTv;
    /**
     * Only screens that put the toolbar in place of the action bar create it.
     */
    public ActionBarDrawerToggle mDrawerToggle;
    public DownloadHelper downloadHelper;
    public BillingHelper billingHelper;
    public int titleColor;
    public boolean isRoutingShow = false;
    public boolean isUserPremium = false;
    /**
     * When true, the next map shown centres on data once.
     */
    public boolean isNeedMapCenter = false;
    /**
     * The online map's selected marker.
     */
    public Marker marker;
    /**
     * Round buttons: circleView counts the favourites and opens them, smallCircleFirst finds the
     * user's position, smallCircleSecond asks for directions.
     */
    public CircleView circleView;
    public CircleSmallView smallCircleFirst;
    public CircleSmallView smallCircleSecond;
    public LinearLayout switcherLayout;
    public Helper helper;
    public BindHelper bindHelper;

    RelativeLayout contentLayout;
    LinearLayout listContainer;
    LinearLayout offlineContainer;
    LinearLayout onlineContainer;
    TextView listButton;
    TextView offlineButton;
    TextView onlineButton;
    LinearLayout buyLayout;
    RelativeLayout nativeAdLayout;
    FrameLayout nativeAdContainer;
    AdView nativeAdView;
    boolean isNativeAdLoaded = false;
    /**
     * Set when the user closes the ad; it stays closed on this screen.
     */
    boolean isNativeAdClosed = false;
    /**
     * 0 while the first small circle sits over a map, 1 over the list; the click depends on it.
     */
    int firstSmallCircleMode = 0;
    MapForgeDownloadReceiver downloadReceiver;
    /**
     * Set while the map archive is unzipped, so a second resume does not unzip it again; cleared
     * once the archive is gone.
     */
    boolean isUnzipStarted = false;

    protected abstract SparseArray<HashMap<String, String>> getAllMarkers();

    protected abstract void getAllMarkersAsync();

    protected abstract BaseAdapter getMarkersAdapter();

    protected abstract void hideInfoWindow();

    protected abstract void showInfoWindow(HashMap<String, String> item, View osmMapView, GoogleMap googleMap);

    protected abstract void setMyAdapter(Location location, CircleView circleView, CircleSmallView circleSmallView);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.super_map, null, false);
        mDrawer.addView(contentView, 0);

        // The launch extras are read before the first getAllMarkers, which needs mapId.
        Intent intent = getIntent();
        mapTrigger = intent.getStringExtra("map_trigger");
        if (mapTrigger == null) {
            mapTrigger = "list";
        }
        mapId = intent.getStringExtra("url");

        titleColor = new TitleColorStore(this).getTitleColor();
        admobNumberNativeOffline = myPreferencesManager.loadStringPreferences("admob_number_native_offline");
        isUserPremium = myPreferencesManager.loadIntPreferences("offline_map_access") == 1;

        helper = new Helper(this);
        bindHelper = new BindHelper();
        mapHelper = new MapHelper(myPreferencesManager);
        myLocationManager = new MyLocationManager(this, TAG);
        billingHelper = new BillingHelper(this, false, "map");
        downloadHelper = new MapForgeDownloadHelper(this);
        downloadReceiver = new MapForgeDownloadReceiver(this, downloadHelper, getMapFileName());
        registerDownloadReceiver();

        // The toolbar stands in for the action bar on screens whose theme has none.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(titleColor);
        if (getSupportActionBar() == null) {
            toolbar.setVisibility(View.VISIBLE);
        }

        contentLayout = (RelativeLayout) findViewById(R.id.super_map_content);
        setUpSwitcher();
        setUpCircles();
        setUpTextQuery();
        setUpNativeAd();

        buyLayout = (LinearLayout) findViewById(R.id.super_map_buy_layout);
        Button buyButton = (Button) findViewById(R.id.super_map_buy_button);
        buyButton.setBackgroundColor(titleColor);
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEvent("buy", "map", "banner press");
                billingHelper.setEventSuffix(PromptSource.BANNER);
                billingHelper.onBuyClicked(false);
            }
        });

        infoWindowHelper = new InfoWindowHelper(this, contentLayout, myLocationManager);

        getAllMarkers();
        getAllMarkersAsync();

        replaceFragment();

        if (savedInstanceState == null && intent.getBooleanExtra("isNeedShowSearch", false)) {
            Intent searchIntent = new Intent(this, SearchActivity.class);
            searchIntent.putExtra("backToMainMenu", intent.getBooleanExtra("backToMainMenu", false));
            startActivityForResult(searchIntent, SEARCH_REQUEST);
        }
        if (savedInstanceState == null && intent.getStringExtra("update_url") != null) {
            // the update of a newer account_version is offered by the main menu, the one screen reading it
            startActivity(new Intent(this, MainActivity.class).putExtra("update_url", intent.getStringExtra("update_url"))
                    .putExtra("account_version", intent.getIntExtra("account_version", 0)));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isUserPremium = myPreferencesManager.loadIntPreferences("offline_map_access") == 1;
        myLocationManager.startPeriodicUpdates();
    }

    @Override
    public void onPause() {
        super.onPause();
        myLocationManager.stopPeriodicUpdates();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        myLocationManager.disconnectClient();
        unregisterDownloadReceiver();
        if (billingHelper.billingService != null) {
            unbindService(billingHelper.serviceConnection);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.super_map, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.super_map_settings) {
            sendEvent("map", "settings", "menu press");
            startActivity(new Intent(this, MapSettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == PURCHASE_REQUEST) {
            billingHelper.handlePurchaseResult(resultCode, intent);
            isUserPremium = myPreferencesManager.loadIntPreferences("offline_map_access") == 1;
            setUpBuyLayout();
        } else if (requestCode == SEARCH_REQUEST && resultCode == RESULT_OK && intent != null) {
            // The chosen point is shown alone, and the maps centre on it.
            String searchServerId = intent.getStringExtra("search_server_id");
            if (searchServerId != null) {
                serverIdTemp = searchServerId;
                isNeedMapCenter = true;
                refreshAllPossibleFragments(true, true);
            }
        } else if (requestCode == ROUTING_REQUEST && resultCode == RESULT_OK && intent != null) {
            routeOnOfflineMap(intent);
        }
    }

    /**
     * Draws the route asked for on RoutingActivity on the offline map, switching to it first.
     * The graph loads in the background; a worker waits up to 7 seconds for it.
     */
    private void routeOnOfflineMap(Intent intent) {
        final String routingType = intent.getStringExtra("routingType");
        final double startLat = intent.getDoubleExtra("startLat", 0);
        final double startLng = intent.getDoubleExtra("startLng", 0);
        final double endLat = intent.getDoubleExtra("endLat", 0);
        final double endLng = intent.getDoubleExtra("endLng", 0);

        if (mapOsmForgeFragment == null) {
            mapTrigger = "offline_map";
            replaceFragment();
        }
        final MapOsmForgeFragment fragment = mapOsmForgeFragment;
        fragment.loadGraphStorage(routingType);
        new Thread() {
            int seconds = 0;

            @Override
            public void run() {
                while (!fragment.isReady() && seconds < 7) {
                    try {
                        sleep(1000);
                        seconds++;
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                fragment.readyToRoute(startLat, startLng, endLat, endLng);
            }
        }.start();
    }

    //region fragments

    private void setUpSwitcher() {
        switcherLayout = (LinearLayout) findViewById(R.id.super_map_switcher);
        listContainer = (LinearLayout) findViewById(R.id.super_map_switcher_list_container);
        offlineContainer = (LinearLayout) findViewById(R.id.super_map_switcher_offline_container);
        onlineContainer = (LinearLayout) findViewById(R.id.super_map_switcher_online_container);
        listButton = (TextView) findViewById(R.id.super_map_switcher_list);
        offlineButton = (TextView) findViewById(R.id.super_map_switcher_offline);
        onlineButton = (TextView) findViewById(R.id.super_map_switcher_online);

        listButton.setBackgroundColor(titleColor);
        offlineButton.setBackgroundColor(titleColor);
        onlineButton.setBackgroundColor(titleColor);

        listButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTo("list");
            }
        });
        offlineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTo("offline_map");
            }
        });
        onlineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTo("online_map");
            }
        });
    }

    private void switchTo(String trigger) {
        if (!trigger.equals(mapTrigger)) {
            sendEvent("map", "switcher", trigger);
            mapTrigger = trigger;
            replaceFragment();
        }
    }

    /**
     * The selected button sits on a white strip at full brightness; the others are dimmed.
     */
    private void allocateButton(LinearLayout selectedContainer, TextView selectedButton) {
        LinearLayout[] containers = {listContainer, offlineContainer, onlineContainer};
        TextView[] buttons = {listButton, offlineButton, onlineButton};
        for (int i = 0; i < containers.length; i++) {
            if (containers[i] == selectedContainer) {
                containers[i].setBackgroundColor(Color.WHITE);
                buttons[i].setTextColor(Color.argb(255, 255, 255, 255));
            } else {
                containers[i].setBackgroundColor(titleColor);
                buttons[i].setTextColor(Color.argb(0X99, 255, 255, 255));
            }
        }
    }

    void allocateListButton() {
        allocateButton(listContainer, listButton);
    }

    protected void allocateOfflineMapButton() {
        allocateButton(offlineContainer, offlineButton);
    }

    void allocateOnlineMapButton() {
        allocateButton(onlineContainer, onlineButton);
    }

    /**
     * Shows the fragment named by mapTrigger ("online_map", "offline_map", anything else the
     * list) in a new instance, and runs the transaction at once so the fragment is attached when
     * this returns. The list being left lets go of its rows first, so its header views can join
     * the next list.
     */
    protected void replaceFragment() {
        Log.d(LOG_TAG, "replaceFragment " + mapTrigger);
        closeNativeAd();
        hideInfoWindow();
        if (buyLayout != null) {
            buyLayout.setVisibility(View.GONE);
        }
        if (lv != null) {
            lv.setAdapter(null);
            lv = null;
        }

        mapListViewFragment = null;
        mapOsmForgeFragment = null;
        myMapFragment = null;

        Fragment fragment;
        if ("online_map".equals(mapTrigger)) {
            allocateOnlineMapButton();
            myMapFragment = new MyMapFragment();
            fragment = myMapFragment;
        } else if ("offline_map".equals(mapTrigger)) {
            allocateOfflineMapButton();
            mapOsmForgeFragment = new MapOsmForgeFragment();
            fragment = mapOsmForgeFragment;
        } else {
            mapTrigger = "list";
            allocateListButton();
            if ("Route".equals(mapType)) {
                // a day's list built after its distances were calculated shows them
                getAllMarkers();
            }
            mapListViewFragment = new MapListViewFragment();
            fragment = mapListViewFragment;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.super_map_container, fragment)
                .commitAllowingStateLoss();
        fragmentManager.executePendingTransactions();
    }

    /**
     * Brings every fragment shown up to date with data: with isNeedReload the subclass loads data
     * again first (and the map then centres on it), with isHideInfoWindow the info window closes.
     */
    public void refreshAllPossibleFragments(boolean isNeedReload, boolean isHideInfoWindow) {
        Log.d(LOG_TAG, "refreshAllPossibleFragments " + isNeedReload + ", " + isHideInfoWindow);
        if (isNeedReload) {
            getAllMarkers();
        }
        if (isHideInfoWindow) {
            hideInfoWindow();
        }
        boolean isNeedCenter = isNeedReload && data != null && data.size() > 0;

        if (mapListViewFragment != null && mapListViewFragment.getView() != null) {
            setMyAdapter(myLocationManager.getLocation(), circleView, null);
            BaseAdapter adapter = getMarkersAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            mapListViewFragment.checkNoItemsText();
        }
        if (myMapFragment != null && myMapFragment.getView() != null) {
            myMapFragment.refreshAllMarkers(isHideInfoWindow);
            if (isNeedCenter) {
                myMapFragment.setMapCenterBetweenPoints();
            }
        }
        if (mapOsmForgeFragment != null && mapOsmForgeFragment.getView() != null) {
            if (isNeedCenter) {
                mapOsmForgeFragment.setMapCenterBetweenPoints();
            }
            mapOsmForgeFragment.refreshAllMarkersAsync();
        }
    }

    /**
     * 1 for a raster offline map, 2 for a vector one: the user's choice in the map settings, or
     * else the server's default (0 raster).
     */
    protected int checkOfflineMapTypeInMemory() {
        int type = myPreferencesManager.loadIntPreferences("map_setting_type_user");
        if (type != 1 && type != 2) {
            if (myPreferencesManager.loadIntPreferences("map_setting_type_server") == 0) {
                type = 1;
            } else {
                type = 2;
            }
        }
        return type;
    }

    public void saveMapTriggerForAddPointToRoute() {
        myPreferencesManager.saveStringPreferences("map_trigger_for_add_point_to_route", mapTrigger);
    }

    //endregion

    //region map centre

    /**
     * Centre and zoom that show every point of data; the city centre at the default zoom when no
     * point has coordinates.
     */
    protected GeoPoint calculateMapCenter() {
        double minLat = 90;
        double maxLat = -90;
        double minLon = 180;
        double maxLon = -180;
        int count = 0;
        if (data != null) {
            for (int i = 0; i < data.size(); i++) {
                HashMap<String, String> item = data.valueAt(i);
                double lat = mapHelper.getLatitudeFromHashMap(item);
                double lon = mapHelper.getLongitudeFromHashMap(item);
                // 0, 0 is what an unreadable point gives
                if (lat == 0 && lon == 0) {
                    continue;
                }
                minLat = Math.min(minLat, lat);
                maxLat = Math.max(maxLat, lat);
                minLon = Math.min(minLon, lon);
                maxLon = Math.max(maxLon, lon);
                count++;
            }
        }
        if (count == 0) {
            double lat = 0;
            double lon = 0;
            try {
                lat = Double.parseDouble(myPreferencesManager.loadStringPreferences("latitude_center"));
                lon = Double.parseDouble(myPreferencesManager.loadStringPreferences("longitude_center"));
            } catch (NumberFormatException e) {
            }
            return new GeoPoint(lat, lon, getAltitudeForMapCenter() + 2);
        }
        return calcCenterBtw2Point(minLat, minLon, maxLat, maxLon);
    }

    /**
     * The middle of two points and the largest zoom (7 to 17) at which both fit in about one tile
     * (256 dp) of the screen. At zoom z a tile spans 360 / 2^z degrees of longitude, and degrees
     * of latitude are stretched by 1 / cos(latitude).
     */
    protected GeoPoint calcCenterBtw2Point(double lat1, double lon1, double lat2, double lon2) {
        double centerLat = (lat1 + lat2) / 2;
        double centerLon = (lon1 + lon2) / 2;
        double lonSpan = Math.abs(lon1 - lon2);
        double latSpan = Math.abs(lat1 - lat2) / Math.cos(Math.toRadians(centerLat));

        int zoom = MAX_CENTER_ZOOM;
        if (lonSpan > 0) {
            zoom = Math.min(zoom, (int) Math.floor(Math.log(360 / lonSpan) / Math.log(2)));
        }
        if (latSpan > 0) {
            zoom = Math.min(zoom, (int) Math.floor(Math.log(360 / latSpan) / Math.log(2)));
        }
        zoom = Math.max(zoom, MIN_CENTER_ZOOM);
        return new GeoPoint(centerLat, centerLon, zoom);
    }

    /**
     * The maps add 2, so the city opens at the zoom that fits its borders (map_border_*), or at
     * zoom 12 when they are unknown.
     */
    protected int getAltitudeForMapCenter() {
        try {
            double left = Double.parseDouble(myPreferencesManager.loadStringPreferences("map_border_left"));
            double bottom = Double.parseDouble(myPreferencesManager.loadStringPreferences("map_border_bottom"));
            double right = Double.parseDouble(myPreferencesManager.loadStringPreferences("map_border_right"));
            double top = Double.parseDouble(myPreferencesManager.loadStringPreferences("map_border_top"));
            return calcCenterBtw2Point(bottom, left, top, right).getAltitude() - 2;
        } catch (NumberFormatException e) {
            return 10;
        }
    }

    //endregion

    //region round buttons

    /**
     * The big circle comes from the layout; the two small ones are built here and stacked above
     * it, in the same RelativeLayout, which their show/hide animations need.
     */
    private void setUpCircles() {
        circleView = (CircleView) findViewById(R.id.super_map_circle);
        circleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEvent("map", "circle", "favorites press");
                openFavoritesFromCircle();
            }
        });

        smallCircleFirst = addSmallCircle(getResources().getDrawable(R.drawable.ic_current_position), 88);
        smallCircleFirst.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEvent("map", "circle", "my location press");
                findMyLocationFromCircle();
            }
        });

        smallCircleSecond = addSmallCircle(getResources().getDrawable(R.drawable.ic_directions_white_24dp), 148);
        smallCircleSecond.setContentDescription(getString(R.string.get_directions));
        smallCircleSecond.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEvent("map", "circle", "directions press");
                openRoutingFromCircle();
            }
        });

        hideCircles();
    }

    private CircleSmallView addSmallCircle(Drawable icon, int bottomMarginDp) {
        CircleSmallView circle = new CircleSmallView(this, null, 0);
        circle.setIcon(icon);
        circle.setCircleBackGround(titleColor);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.setMargins(0, 0, (int) Helper.dipToPixels(this, 24), (int) Helper.dipToPixels(this, bottomMarginDp));
        contentLayout.addView(circle, params);
        return circle;
    }

    private void openFavoritesFromCircle() {
        if (this instanceof FavoriteMapActivity) {
            switchTo("list");
        } else {
            new IntentChooser(this, "favorites", null, null);
        }
    }

    /**
     * Over a map it moves the map to the user's position; over the list it sorts the list by the
     * distance from there.
     */
    private void findMyLocationFromCircle() {
        if (firstSmallCircleMode == 0) {
            if (mapOsmForgeFragment != null && mapOsmForgeFragment.getView() != null) {
                mapOsmForgeFragment.findMyLocation();
            }
            if (myMapFragment != null && myMapFragment.getView() != null) {
                myMapFragment.findMyLocation();
            }
        } else {
            refreshAllPossibleFragments(false, false);
        }
    }

    /**
     * The easy map takes directions as its own request; the other screens get the route drawn on
     * the offline map (request 174).
     */
    private void openRoutingFromCircle() {
        if (this instanceof EasyMapActivity) {
            new IntentChooser(this, "routing_from_easy_map", null, null);
        } else {
            startActivityForResult(new Intent(this, RoutingActivity.class), ROUTING_REQUEST);
        }
    }

    protected void hideCircles() {
        circleView.setVisibility(View.GONE);
        smallCircleFirst.setVisibility(View.GONE);
        smallCircleSecond.setVisibility(View.GONE);
    }

    /**
     * mode: 0 over a map, 1 over the list.
     */
    protected void showBigCircle(int mode) {
        circleView.setCircleText(String.valueOf(new FavoriteHelper(this).getFavoriteCount()));
        circleView.setVisibility(View.VISIBLE);
        circleView.bringToFront();
    }

    protected void showFirstSmallCircle(int mode) {
        firstSmallCircleMode = mode;
        smallCircleFirst.setVisibility(View.VISIBLE);
        smallCircleFirst.bringToFront();
    }

    protected void showSecondSmallCircle(int mode) {
        smallCircleSecond.setVisibility(View.VISIBLE);
        smallCircleSecond.bringToFront();
    }

    //endregion

    //region text query

    private void setUpTextQuery() {
        textQueryLayout = (LinearLayout) findViewById(R.id.super_map_text_query);
        textQueryTv = (TextView) findViewById(R.id.super_map_text_query_tv);
        textQueryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTextQuery(null);
                refreshAllPossibleFragments(true, true);
            }
        });
    }

    /**
     * Asks for a name to filter the points by. The filter is the subclass's own textQuery field,
     * which its getAllMarkers reads.
     */
    protected void showTextQueryDialog() {
        final EditText editText = new EditText(this);
        editText.setSingleLine(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.super_map_text_query_title));
        builder.setView(editText);
        builder.setPositiveButton(getString(R.string.default_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String query = editText.getText().toString().trim();
                sendEvent("map", "text query", "ok press");
                setTextQuery(query);
                refreshAllPossibleFragments(true, true);
            }
        });
        builder.setNegativeButton(getString(R.string.default_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    private void setTextQuery(String query) {
        if (this instanceof MapActivity) {
            ((MapActivity) this).textQuery = query;
        } else if (this instanceof AttractionsRouteMapActivity) {
            ((AttractionsRouteMapActivity) this).textQuery = query;
        }
    }

    //endregion

    //region ads and purchase

    /**
     * The ad rule of SubActivity: ads are on and the user has no offline map access.
     */
    protected boolean isAdActive() {
        return new AdManager().shouldShowAds(this, myPreferencesManager);
    }

    private void setUpNativeAd() {
        nativeAdLayout = (RelativeLayout) findViewById(R.id.super_map_native_ad);
        nativeAdContainer = (FrameLayout) findViewById(R.id.super_map_native_ad_container);
        TextView close = (TextView) findViewById(R.id.super_map_native_ad_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEvent("map", "native ad", "close press");
                isNativeAdClosed = true;
                closeNativeAd();
            }
        });
    }

    /**
     * Shows the ad of unit admob_number_native_offline over the map; the first call loads it, and
     * it appears once loaded.
     */
    protected void showNativeAd() {
        if (!isAdActive() || admobNumberNativeOffline == null || admobNumberNativeOffline.isEmpty() || isNativeAdClosed) {
            return;
        }
        if (nativeAdView == null) {
            nativeAdView = new AdView(this);
            nativeAdView.setAdSize(AdSize.BANNER);
            nativeAdView.setAdUnitId(admobNumberNativeOffline);
            nativeAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    isNativeAdLoaded = true;
                    if (!isNativeAdClosed && !"list".equals(mapTrigger)) {
                        nativeAdLayout.setVisibility(View.VISIBLE);
                        nativeAdLayout.bringToFront();
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    String appId = new Settings().getAppId(SuperMapActivity.this);
                    sendEvent("errors", "ad native offline", appId + ": " + String.valueOf(errorCode));
                    nativeAdLayout.setVisibility(View.GONE);
                }
            });
            nativeAdContainer.addView(nativeAdView);
            nativeAdView.loadAd(new AdRequest.Builder().build());
        } else if (isNativeAdLoaded) {
            nativeAdLayout.setVisibility(View.VISIBLE);
            nativeAdLayout.bringToFront();
        }
    }

    public void closeNativeAd() {
        nativeAdLayout.setVisibility(View.GONE);
    }

    /**
     * Over the offline map, users who must buy the offline map see a buy banner. When shown, the
     * offline map asks again on its next resume, so the banner goes once the purchase is made.
     */
    protected void setUpBuyLayout() {
        boolean isNeedPurchase = new OfflineMapChecker().needsOfflinePurchase(myPreferencesManager);
        if (isNeedPurchase && "offline_map".equals(mapTrigger)) {
            buyLayout.setVisibility(View.VISIBLE);
            buyLayout.bringToFront();
        } else {
            buyLayout.setVisibility(View.GONE);
        }
        if (mapOsmForgeFragment != null) {
            mapOsmForgeFragment.isRequestToPaidMapsNeed = isNeedPurchase;
        }
    }

    //endregion

    //region offline map download

    protected String getMapFileName() {
        // Same rule as the offline map fragment: the archive name without ".zip".
        return myPreferencesManager.loadStringPreferences("offline_map_name").replaceAll(".zip", "");
    }

    /**
     * The expected size in bytes of the vector map archive; 0 when unknown.
     */
    private float getVectorFileSize() {
        String sizeText = myPreferencesManager.loadStringPreferences("offline_map_file_size_v2");
        float size = 0;
        if (!sizeText.equals("")) {
            try {
                size = Float.parseFloat(sizeText);
            } catch (NumberFormatException e) {
            }
        }
        return size;
    }

    /**
     * The receiver unregisters itself when it starts the unzip here, so it is registered again
     * with every download.
     */
    private void registerDownloadReceiver() {
        unregisterDownloadReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        registerReceiver(downloadReceiver, filter);
    }

    private void unregisterDownloadReceiver() {
        try {
            unregisterReceiver(downloadReceiver);
        } catch (IllegalArgumentException e) {
            // not registered
        }
    }

    /**
     * Downloads the vector map archive (the "-v2" one) into mobotex as in the settings screen;
     * the download helper then hands the progress to the map and the directions drawer.
     */
    public void startDownload() {
        sendEvent("map", "vector", "start download");
        String mapUrl = myPreferencesManager.loadStringPreferences("offline_map_url").replace(".zip", "-v2.zip");
        registerDownloadReceiver();
        downloadHelper.beginDownload(getVectorFileSize(), mapUrl, getMapFileName() + ".zip", DownloadHelper.VECTOR_MAP, true);
    }

    public void stopDownload() {
        sendEvent("map", "vector", "stop download");
        downloadHelper.stopDownload(DownloadHelper.VECTOR_MAP);
    }

    /**
     * Without the map file, the offline map and the easy map's directions drawer offer the
     * download; with it, the drawer shows the map as present.
     */
    public void checkDownloadButton() {
        String mapFileName = getMapFileName();
        File zipFile = new File(Environment.getExternalStorageDirectory() + "/mobotex/" + mapFileName + ".zip");
        if (!zipFile.exists()) {
            isUnzipStarted = false;
        }
        File mapFile = new File(Environment.getExternalStorageDirectory() + "/mobotex/" + mapFileName + "-gh/", mapFileName + ".map");
        boolean isMapExists = !mapFileName.equals("") && mapFile.exists();

        if (!isMapExists && mapOsmForgeFragment != null && mapOsmForgeFragment.getView() != null) {
            mapOsmForgeFragment.readyToDownload();
        }
        if (this instanceof EasyMapActivity) {
            EasyMapActivity easyMapActivity = (EasyMapActivity) this;
            if (isMapExists) {
                easyMapActivity.hideDownloadButtonOnRightDrawer();
            } else {
                easyMapActivity.showDownloadButtonOnRightDrawer();
                easyMapActivity.readyToDownload();
            }
        }
    }

    /**
     * Unzips a downloaded map archive found in mobotex, unless its download still runs or an
     * unzip has already started.
     */
    protected void startUnzip() {
        String mapFileName = getMapFileName();
        File zipFile = new File(Environment.getExternalStorageDirectory() + "/mobotex/" + mapFileName + ".zip");
        if (mapFileName.equals("") || isUnzipStarted || !zipFile.exists() || isVectorDownloadRunning()) {
            return;
        }
        isUnzipStarted = true;
        sendEvent("map", "vector", "start unzip");
        ProgressBar progressBar = null;
        TextView progressText = null;
        if (mapOsmForgeFragment != null) {
            progressBar = mapOsmForgeFragment.progressBar;
            progressText = mapOsmForgeFragment.percentText;
        }
        new UnZipHelper().unzipFile(this, zipFile, progressBar, progressText);
    }

    private boolean isVectorDownloadRunning() {
        boolean isRunning = false;
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadHelper.getEnqueue(DownloadHelper.VECTOR_MAP));
        Cursor cursor = downloadHelper.getDownloadManager().query(query);
        if (cursor.moveToFirst()) {
            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            isRunning = status == DownloadManager.STATUS_PENDING || status == DownloadManager.STATUS_RUNNING
                    || status == DownloadManager.STATUS_PAUSED;
        }
        cursor.close();
        return isRunning;
    }

    //endregion

    /**
     * Opens the page of a point. A point of a map (map_id) opens among that map's points; a user
     * point by its row id; otherwise the point is looked up by server id. The favourites screen and
     * the easy map showing the favourites open the point among the favourites.
     */
    protected void openContactPageActivity(HashMap<String, String> item) {
        String itemMapId = item.get("map_id");
        String serverId = item.get("server_id");
        int id = -1;
        try {
            id = Integer.parseInt(item.get("id"));
        } catch (NumberFormatException e) {
        }

        Intent intent;
        if (this instanceof FavoriteMapActivity
                || this instanceof EasyMapActivity && ((EasyMapActivity) this).isGetMarkersFromFavorites) {
            intent = new Intent(this, FavoriteContactPageActivity.class);
            intent.putExtra("map_id", "");
            intent.putExtra("id", id);
        } else {
            intent = new Intent(this, NormalContactPageActivity.class);
            if (itemMapId != null && !itemMapId.equals("")) {
                intent.putExtra("map_id", itemMapId);
                intent.putExtra("id", -1);
            } else {
                intent.putExtra("map_id", "");
                intent.putExtra("id", id);
            }
        }
        intent.putExtra("server_id", serverId);
        startActivity(intent);
    }
}
