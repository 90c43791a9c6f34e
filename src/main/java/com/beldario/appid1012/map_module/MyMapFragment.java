/*
 * Shows a Google map in a fragment hosted by a SuperMapActivity, draws the activity's data items
 * as markers and passes map events back to the activity. onAttach keeps the activity and helpers,
 * onCreateView inflates the layout, and onActivityCreated starts the MapView and asks for the map
 * asynchronously. onMapReady then registers listeners, draws markers and picks the camera center.
 * refreshAllMarkers clears the map and itemsMap and calls addMarkersToMap, which filters items to
 * the visible region on a background thread and adds markers on the UI thread, pairing each marker
 * with its item. onPause saves the camera to preferences, which chooseMapCenter can read back on
 * resume.
 */
package com.beldario.appid1012.map_module;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.SparseArray;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMarkerDragListener;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.beldario.appid1012.R;
import com.beldario.appid1012.binder_module.BindHelper;
import com.beldario.appid1012.database.DbManager;
import com.beldario.appid1012.database.UserTable;
import com.beldario.appid1012.helper.GeoPoint;
import com.beldario.appid1012.helper.Helper;
import com.beldario.appid1012.helper.MyPreferencesManager;
import com.beldario.appid1012.map_module.easymap.EasyMapActivity;
import com.beldario.appid1012.map_module.helper.MarkerIconHelper;
import com.beldario.appid1012.map_module.route.FavoriteRouteMapActivity;
import com.beldario.appid1012.map_module.route.RouteMapActivity;

import java.util.HashMap;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The map field stays null until onMapReady, so most methods check it before touching the map; the
 * OnMarkerDragListener callbacks are empty.
 */
public class MyMapFragment extends Fragment implements OnMarkerDragListener, OnMapReadyCallback {

    final String LOG_TAG = "MyMapFragment";
    MapView mapView;
    SupportMapFragment supportMapFragment;
    SuperMapActivity superMapActivity;

    View fragmentView;
    MyPreferencesManager myPreferencesManager;
    /**
     * Marker currently drawn with the selected_pin icon; restoreMarker uses it to put back the
     * item's normal icon.
     */
    Marker savedMarker;
    /**
     * Links each marker added by addMarkersToMap to its item map; the marker click handler and
     * restoreMarker look items up here, and refreshAllMarkers empties it together with the map.
     */
    HashMap<Marker,Object> itemsMap= new HashMap<>();
    MarkerIconHelper markerIconHelper;
    GoogleMap map;
    /**
     * Last fix reported by the my-location listener; while it is null, findMyLocation does
     * nothing.
     */
    Location currentLocation;
    BindHelper bindHelper;
    Logger log= Helper.getMyLog(MyMapFragment.class.getName());
    /**
     * True when a camera change may schedule a marker refresh; cleared on the first camera change
     * and set back at the end of addMarkersToMap, so further moves during the 500 ms delay
     * schedule nothing more.
     */
    boolean waiter=true;
    /**
     * Panel that bindHelper fills with relation views when the camera target lies outside the
     * map's borders.
     */
    LinearLayout relationContainer;
    boolean otherMapWaiter=true;

    /**
     * Turns on the my-location layer only when fine or coarse location permission is granted,
     * because setMyLocationEnabled throws SecurityException without one.
     */
    private void addMyLocation() {
        if (map!=null)
        {
            boolean isGPSEnabled = android.support.v4.app.ActivityCompat.checkSelfPermission(superMapActivity, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            boolean isNETWORKEnabled =android.support.v4.app.ActivityCompat.checkSelfPermission(superMapActivity, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if (isGPSEnabled || isNETWORKEnabled)
            {

                map.setMyLocationEnabled(true);
            }
        }
    }

    /**
     * Wraps the bitmap that MarkerIconHelper draws for an item; used for new markers and to give a
     * deselected marker its icon back.
     */
    final BitmapDescriptor getItemIcon(HashMap<String,String> item)
    {
        return BitmapDescriptorFactory.fromBitmap(markerIconHelper.getBitmapIcon(item));
    }

    /**
     * Hiding the info window also resets the overlay circles through showCircles.
     */
    private void hideInfoWindow() {
        if (superMapActivity!=null) {
            superMapActivity.hideInfoWindow();
            showCircles();
        }
    }

    /**
     * Runs once the map exists: initializes the Maps library, turns off built-in controls and
     * registers all map listeners that drive selection, refresh and relation checks.
     */
    private void mapTuning() {
        if (map!=null)
        {
            MapsInitializer.initialize(superMapActivity);

            map.getUiSettings().setZoomControlsEnabled(false);
            map.getUiSettings().setIndoorLevelPickerEnabled(false);
            map.getUiSettings().setMapToolbarEnabled(false);
            map.getUiSettings().setMyLocationButtonEnabled(false);

            // Returning false lets the default my-location behavior go ahead; the toast only
            // reports that no fix is known yet.
            map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                @Override
                public boolean onMyLocationButtonClick() {
                    if (map.getMyLocation()==null) {
                        Toast.makeText(superMapActivity, getString(R.string.map_my_position_not_found), Toast.LENGTH_SHORT).show();
                    }
                    return false;
                }
            });

            // A long press stores a temporary point only when the host is an EasyMapActivity or a
            // FavoriteMapActivity; other hosts ignore it.
            map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
                @Override
                public void onMapLongClick(LatLng latLng) {
                    if (superMapActivity instanceof EasyMapActivity || superMapActivity instanceof FavoriteMapActivity) {
                        saveTempPointInUserDb(latLng);
                    }
                }
            });

            map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                @Override
                public void onMyLocationChange(Location location) {
                    currentLocation=location;
                }
            });

            // The first camera change after a refresh posts one refresh 500 ms later, so a burst
            // of pans leads to a single reload of markers for the new bounds.
            map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(final CameraPosition position) {
                 if (waiter)
                 {
                     waiter=false;
                     new Handler().postDelayed(new Runnable() {
                         @Override
                         public void run() {
                             // False keeps the activity's info window open while markers are
                             // redrawn after panning.
                             refreshAllMarkers(false);
                         }
                     }, 500);

                 }
                    // otherMapWaiter keeps at most one background check for the download button
                    // running; it is cleared only when internet is available and is set back to
                    // true by showDownloadOtherMapButton on both of its paths.
                    if (otherMapWaiter)
                    {
                        if (superMapActivity.helper.isInternetAvailable()) {
                            otherMapWaiter=false;
                            // A separate thread is used because showDownloadOtherMapButton calls
                            // addRelationViews off the UI thread and posts its view changes back
                            // with runOnUiThread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    showDownloadOtherMapButton(position.target);
                                }
                            }).start();

                        }
                    }
                }
            });

            map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    // The previous selection gets its normal icon back before the new marker is
                    // selected; returning true consumes the click, so the map shows no default
                    // info window and does not move the camera.
                    restoreMarker();
                    superMapActivity.marker=marker;
                    HashMap<String,String> item = (HashMap<String,String>)itemsMap.get(marker);
                    selectMarker(item,marker);
                    return true;
                }
            });
            map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    restoreMarker();
                }
            });
        }
    }

    /**
     * Hides the activity's info window and gives the last selected marker its item icon again;
     * savedMarker itself is left unchanged.
     */
    final void restoreMarker() {
        Log.d(LOG_TAG, "restoreMarker");
        hideInfoWindow();
        if (savedMarker != null) {
            HashMap<String,String> item = (HashMap<String,String>)itemsMap.get(savedMarker);
            //если какое то событие пришло для только что удалённого маркера программа вылетит с java.lang.IllegalArgumentException: object not currently added to a map
            try {
               // The item is null when savedMarker was removed by refreshAllMarkers, because
               // itemsMap was cleared along with the map.
               if (item!=null) savedMarker.setIcon(getItemIcon(item));
            }
            catch (IllegalArgumentException e){Log.e(LOG_TAG,e+"");}
        }
    }

    /**
     * Stores the long-pressed position in UserTable as a user point with empty text fields and
     * favorite 0. The name is the coordinates at four decimals, e.g. 55.75583, 37.61730 gives
     * "55.7558, 37.6173"; String.format uses the default locale, so the decimal separator follows
     * it.
     */
    final void saveTempPointInUserDb(LatLng latLng) {
        DbManager userTable = new UserTable(superMapActivity);
        ContentValues cv = new ContentValues();
        // The same random id is passed to showLongClickInfoWindow so the activity can pick out the
        // new point after reloading.
        int serverId=new Random().nextInt();
        cv.put("server_id", serverId);
        cv.put("name", String.format("%.4f",latLng.latitude)+", "+String.format("%.4f",latLng.longitude));
        cv.put("country", "");
        cv.put("city", "");
        cv.put("address", "");
        cv.put("icon_url", "");
        cv.put("latitude", latLng.latitude);
        cv.put("longitude", latLng.longitude);
        cv.put("more_info_url", "");
        cv.put("favorite", 0);
        cv.put("user_point", 1);
        cv.put("description","");
        userTable.insert(cv);
        userTable.closeDatabase();
        showLongClickInfoWindow(serverId);
    }

    /**
     * Shows the activity's info window for the item and switches the marker to selected_pin;
     * savedMarker records it so restoreMarker can undo the icon change.
     */
    final void selectMarker(HashMap<String,String> item,Marker marker)
    {
        superMapActivity.showInfoWindow(item, null, map);
        savedMarker=marker;
        marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.selected_pin));
    }

    /**
     * Centers on the latitude_center and longitude_center preferences, which are stored as
     * strings; an empty string leaves the value at 0, and a non-numeric one makes Double.valueOf
     * throw NumberFormatException. The zoom is two more than the activity's value, e.g. 10 gives
     * 12.
     */
    private void setDefaultCenter() {


        double centerLatitude = 0;
        double centerLongitude = 0;
     int defaultZoom=superMapActivity.getAltitudeForMapCenter()+2;


        String centerLatitudeString=myPreferencesManager.loadStringPreferences("latitude_center");
        Log.d(LOG_TAG,"centerLatitudeString= "+centerLatitudeString);
        if (!centerLatitudeString.equals("")) centerLatitude=Double.valueOf(centerLatitudeString);
        String centerLongitudeString=myPreferencesManager.loadStringPreferences("longitude_center");
        Log.d(LOG_TAG,"centerLongitudeString= "+centerLongitudeString);
        if (!centerLongitudeString.equals("")) centerLongitude=Double.valueOf(centerLongitudeString);

        if (map!=null) {
            Log.d(LOG_TAG, "set camera position");
            setMapFocus(new LatLng(centerLatitude, centerLongitude), defaultZoom);
        }

    }

    /**
     * //выбор типа Гугл карты для используемого источника Интернет
     */
    private void setMapType() {
        if (map!=null) {
            // Without a preferences manager the type stays 0, the normal map; stored values 1, 2
            // and 3 pick hybrid, satellite and terrain, and any other value leaves the current
            // type as it is.
            int typeOfMap = 0;
            if (myPreferencesManager != null) {
                typeOfMap = myPreferencesManager.loadIntPreferences("map_type_online");

            }
            if (typeOfMap == 0) //если норм
            {
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            } else if (typeOfMap == 1)
            {
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            } else if (typeOfMap == 2) {
                map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            } else if (typeOfMap == 3) {
                map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
            }
        }
    }

    private void setTrafficType() {
        if (map!=null) {
            // Traffic is shown only when the stored value is exactly 1; any other value turns it
            // off.
            if (myPreferencesManager.loadIntPreferences("map_is_traffic_on") == 1) {
                map.setTrafficEnabled(true);
            } else {
                map.setTrafficEnabled(false);
            }
        }

    }

    /**
     * Clears and redraws the overlay circles at 0; only EasyMapActivity hosts have the big circle.
     */
    private void showCircles() {
        superMapActivity.hideCircles();
        superMapActivity.showFirstSmallCircle(0);
                   superMapActivity.showSecondSmallCircle(0);
        if (superMapActivity instanceof EasyMapActivity) ((EasyMapActivity)superMapActivity).showBigCircle(0);
    }

    /**
     * Called on a worker thread from the camera listener, so each view change here is posted
     * through runOnUiThread.
     */
    final void showDownloadOtherMapButton(LatLng latLng)
    {
        // Inside the map's borders the relations panel is hidden and the native ad is shown;
        // outside them relations are bound for the current camera target.
        if (bindHelper.isInsideBorders(latLng.latitude,latLng.longitude,myPreferencesManager))
        {
            otherMapWaiter=true;
            superMapActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    relationContainer.setVisibility(View.GONE);
                    if (superMapActivity.smallCircleFirst!=null) {
                        superMapActivity.smallCircleFirst.setAnimation(null);
                    // The native ad is shown only when the first small circle exists and this
                    // fragment is visible.
                    if (superMapActivity.myMapFragment!=null && superMapActivity.myMapFragment.isVisible())   superMapActivity.showNativeAd();}
                }
            });
        }
        else
        {

            superMapActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if (superMapActivity.smallCircleFirst!=null) {
                        // The vibrate animation on the first small circle marks the
                        // outside-borders state; the inside branch removes it with
                        // setAnimation(null).
                        Animation animation = AnimationUtils.loadAnimation(superMapActivity, R.anim.vibrate);
                        superMapActivity.smallCircleFirst.setAnimation(animation);
                    }
                }
            });
            // addRelationViews runs on this background thread, between two UI posts, so the panel is
            // shown only if it ended up with children.
            superMapActivity.bindHelper.addRelationViews(superMapActivity,relationContainer,latLng.latitude,latLng.longitude,myPreferencesManager);
            superMapActivity.runOnUiThread(new Runnable() {
                public void run()
                {
                    if (relationContainer.getChildCount()>0) {
                        relationContainer.setVisibility(View.VISIBLE);
                        relationContainer.bringToFront();
                    }
                }
            });
            // Cleared only after addRelationViews returns, so a camera change during that call
            // starts no second thread.
            otherMapWaiter=true;
        }
    }

    /**
     * Stores the new point's id as a string for the activity, reloads the activity's data from
     * getAllMarkers, then redraws every marker with the info window hidden.
     */
    private void showLongClickInfoWindow(int serverId) {
        superMapActivity.fromLongClickServerId = String.valueOf(serverId);
        superMapActivity.getAllMarkers(); //получаем новый массив
        refreshAllMarkers(true);
    }

    /**
     * Does nothing unless the map, the activity and its data all exist. The visible bounds are
     * read in the task's field initializer, on the caller's thread, because GoogleMap calls belong
     * on the main thread; doInBackground only filters data against those fixed bounds.
     */
    public void addMarkersToMap() {
        if (map != null && superMapActivity!=null && superMapActivity.data!=null) {
            AsyncTask<Void, Void, SparseArray<HashMap<String,String>>> mapAsyncTask = new AsyncTask<Void, Void,SparseArray<HashMap<String,String>> >() {
               LatLngBounds latLngBounds = map.getProjection().getVisibleRegion().latLngBounds;
                protected SparseArray<HashMap<String,String>> doInBackground(Void... params) {
                    return superMapActivity.mapHelper.getMarkersInBounds(superMapActivity.data, null, latLngBounds);
                }

                @Override
                protected void onPostExecute(SparseArray<HashMap<String,String>> markersInBounds) {

                    // SparseArray.get takes a key, not an index, so this loop reaches every item
                    // only when getMarkersInBounds keys them 0 to size-1.
                    for (int i = 0; i < markersInBounds.size(); i++) {
                        HashMap<String,String> item = markersInBounds.get(i);

                        //достаём координаты
                        double lat;
                        // An item whose latitude or longitude does not parse as a number, such as
                        // an empty string, is skipped and gets no marker.
                        try {
                            lat = Double.valueOf(item.get("latitude"));
                        } catch (NumberFormatException e) {
                            continue;
                        }
                        double lng;
                        try {
                            lng = Double.valueOf(item.get("longitude"));
                        } catch (NumberFormatException e) {
                            continue;
                        }

                        BitmapDescriptor icon = getItemIcon(item);
                        //задаём опции марке
                        MarkerOptions options = new MarkerOptions().position(new LatLng(lat, lng));
                        options.icon(icon);

                        //добавляем маркер на карту
                        Marker marker = map.addMarker(options);
                        // This pairing is what lets the marker click handler and restoreMarker
                        // find the item for a marker.
                        itemsMap.put(marker, item);

                    }

                }
            };
            // From Honeycomb on, the thread-pool executor is used so this task does not wait
            // behind other AsyncTasks on the serial default executor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            mapAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
            else mapAsyncTask.execute();
            // Set as soon as the task starts, not after its markers are added, so the next camera
            // change can schedule another refresh while this one is still running.
            waiter=true;

        }
    }

    /**
     * Picks the camera target in priority order: a saved position in FavoriteRouteMapActivity,
     * then fitting the points once when the activity asks for it, then any saved position, then
     * fitting the points, then the default center. A saved position counts only when latitude,
     * longitude and zoom are all nonzero, so a stored zoom of 0 falls through.
     */
    public void chooseMapCenter() {

        double latitude = myPreferencesManager.loadFloatPreferences("last_latitude");
        double longitude = myPreferencesManager.loadFloatPreferences("last_longitude");
        int defaultZoom = myPreferencesManager.loadIntPreferences("last_zoom");

        if (superMapActivity instanceof FavoriteRouteMapActivity && latitude != 0 && longitude != 0 && defaultZoom != 0) //если избраное режим, то центр будет там где стоял при последнем посещении
        {
            setMapFocus(new LatLng(latitude, longitude), defaultZoom);
        } else if (superMapActivity.data != null && superMapActivity.data.size() > 0 && superMapActivity.isNeedMapCenter) //если указанный город
        {
            superMapActivity.isNeedMapCenter = false; //сбрасываем признак что нужно ставить в центр
            setMapCenterBetweenPoints();
        } else if (latitude != 0 && longitude != 0 && defaultZoom != 0) {
            setMapFocus(new LatLng(latitude, longitude), defaultZoom);
        } else if (superMapActivity.data != null && superMapActivity.data.size() > 0 && map != null) {
            setMapCenterBetweenPoints();
        } else {
            setDefaultCenter();
        }
    }

    /**
     * Zooms to level 12 at the last reported fix.
     */
    public void findMyLocation() {
        if (currentLocation != null) {
            double lat = currentLocation.getLatitude();
            double lng = currentLocation.getLongitude();
            setMapFocus(new LatLng(lat, lng), 12);
        }
    }

    /**
     * The preferences manager is created here, so methods that read preferences depend on this
     * having run. The MapView is given onCreate before getMapAsync, and onMapReady receives the
     * map; a NullPointerException on the way is reported as an error event.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
                Log.d(LOG_TAG, "onActivityCreated");

        myPreferencesManager=new MyPreferencesManager(superMapActivity);
        try
        {
            View view= fragmentView.findViewById(R.id.map_fragment_mymap);
            if (view!=null) {
                mapView=(MapView)view;
                mapView.onCreate(savedInstanceState);
                mapView.getMapAsync(this);


            }
        }
        catch (NullPointerException e)
        {
            superMapActivity.sendEvent("errors","online map","on activity created");
        }
    }

    /**
     * The host must be a SuperMapActivity, or the cast throws ClassCastException.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        superMapActivity=(SuperMapActivity)activity;
        markerIconHelper=new MarkerIconHelper(activity);
        bindHelper = new BindHelper();

    }


    /**
     * A view left from an earlier creation is removed from its old parent and a new one is
     * inflated; setRetainInstance keeps this instance and its fields across configuration changes.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        if (fragmentView != null) {
            ViewGroup parent = (ViewGroup) fragmentView.getParent();
            if (parent != null)
                parent.removeView(fragmentView);
        }
        try {

            fragmentView=inflater.inflate(R.layout.map_fragment, container, false);

        } catch (InflateException e) {

            log.log(Level.SEVERE, "InflateException", e);
        }

        relationContainer=(LinearLayout)fragmentView.findViewById(R.id.map_fragment_relations_container);
//если фрагмент пересоздаётся - сохраняем
        setRetainInstance(true);





        return fragmentView;
    }

    @Override
    public void onDestroy() {
        mapView.onDestroy();

        super.onDestroy();
    }

    /**
     * Removes the nested map fragment if one is recorded, then detaches fragmentView from its
     * parent.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();


        if (supportMapFragment != null && getFragmentManager() != null && getFragmentManager().beginTransaction() != null) {  //если всё ещё есть фрагмент с картой, удаляем его
            try {
                getFragmentManager().beginTransaction().remove(supportMapFragment).commit();
                supportMapFragment = null;
                log.info("supportMapFragment removed");
            } catch (Exception e) {
                log.log(Level.SEVERE, "Unknown exception", e);
            }
        }

        if (fragmentView != null) {
            ViewGroup parent = (ViewGroup) fragmentView.getParent();
            if (parent != null)
                parent.removeView(fragmentView);
            log.info("fragmentView removed");
        }

    }

    /**
     * Passes the low-memory signal on to the MapView, which needs its lifecycle calls forwarded.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }


    /**
     * The order matters: listeners are set before markers are drawn. addMarkersToMap sets waiter
     * back to true, so the camera move made by chooseMapCenter then schedules a second refresh for
     * the new bounds through the camera listener.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.d(LOG_TAG, "Map ready");
        map=googleMap;


        mapTuning();  //настраиваем карту
        showRoteDistance();
        showCircles();
        refreshAllMarkers(true); //появляются точки, скрывая InfoWindow

        //выбираем центр карты
        chooseMapCenter();

        addMyLocation();  //местоположение добавляем
        setTrafficType(); //задаём тип трафика
        setMapType(); //задаём тип карты
    }

    /**
     * Empty callbacks required by OnMarkerDragListener.
     */
    @Override
    public void onMarkerDrag(Marker marker) {

    }

    @Override
    public void onMarkerDragEnd(Marker marker) {

    }

    @Override
    public void onMarkerDragStart(Marker marker) {

    }

    /**
     * Saves the camera position before clearing markers. With neither location permission granted,
     * the early return also skips turning off the location layer and hiding the info window.
     */
    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
        Log.d(LOG_TAG, "onPause");
        saveLastCoordinate();
        if (map!=null) {
            map.clear(); //очищаем текущие
            Log.d(LOG_TAG, "map.setMyLocationEnabled(false)");
            boolean isGPSEnabled = android.support.v4.app.ActivityCompat.checkSelfPermission(superMapActivity, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            boolean isNETWORKEnabled = android.support.v4.app.ActivityCompat.checkSelfPermission(superMapActivity, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if (!isGPSEnabled && !isNETWORKEnabled)
           {
                return;
            }
            map.setMyLocationEnabled(false);

        }
        hideInfoWindow();
    }

    /**
     * The map may still be null on the first resume; the map-dependent steps then do nothing and
     * onMapReady repeats them. A NullPointerException from mapView.onResume is reported to Flurry
     * instead of being thrown.
     */
    @Override
    public void onResume() {
        try {
            mapView.onResume();
        }
        catch (NullPointerException e) {
            FlurryAgent.onError("online map","mapView.onResume",e);
        }
        super.onResume();
        Log.d(LOG_TAG, "onResume");
        chooseMapCenter();

        refreshAllMarkers(true); //появляются точки, скрывая InfoWindow

        addMyLocation();  //местоположение добавляем
        setTrafficType(); //задаём тип трафика
        setMapType(); //задаём тип карты

    }


    @Override
    public void onSaveInstanceState(Bundle outState) {

            // Puts one fixed entry into outState, so the bundle always holds at least one entry.
            outState.putString("WORKAROUND_FOR_BUG_19917_KEY","WORKAROUND_FOR_BUG_19917_VALUE");

        super.onSaveInstanceState(outState);

    }
    /**
     * isHideInfo is false only for the delayed refresh after camera moves, which keeps the
     * selected item's info window open.
     */
    public void refreshAllMarkers(boolean isHideInfo) {

        if (isHideInfo) hideInfoWindow();
        // Clearing removes every marker, including savedMarker, and their items, so restoreMarker
        // finds no item for it and leaves it.
        if (map!=null)map.clear(); //очищаем текущие
        itemsMap.clear();
        addMarkersToMap(); //и добавляем точки из массива
    }

    /**
     * Stores the camera target as floats and the zoom truncated to an int, e.g. zoom 13.7 is saved
     * as 13; chooseMapCenter reads these keys back.
     */
    protected void saveLastCoordinate() {
        if (map!=null) {
            myPreferencesManager.saveFloatPreferences("last_latitude", (float) map.getCameraPosition().target.latitude);
            myPreferencesManager.saveFloatPreferences("last_longitude", (float) map.getCameraPosition().target.longitude);
            myPreferencesManager.saveIntPreferences("last_zoom", (int) map.getCameraPosition().zoom);
        }
    }

    /**
     * calculateMapCenter supplies the center and an altitude that is used as the zoom level; with
     * no data or no map, the default center is used instead.
     */
    public void setMapCenterBetweenPoints() {
        double latitude;
        double longitude;
        int altitude;
        if (superMapActivity.data != null && superMapActivity.data.size() > 0 && map != null) {
            GeoPoint geoPoint = superMapActivity.calculateMapCenter();
            latitude = geoPoint.getLatitude();
            longitude = geoPoint.getLongitude();
            altitude = geoPoint.getAltitude();
            setMapFocus(new LatLng(latitude, longitude), altitude);
        } else setDefaultCenter();
    }

    /**
     * altitude is a zoom level; moveCamera jumps there at once, without animation.
     */
    public void setMapFocus(LatLng latLng,int altitude) {
        if (map!=null)
        {
            CameraUpdate camera= CameraUpdateFactory.newLatLngZoom(latLng, altitude);
            map.moveCamera(camera);
        }
    }
    /**
     * Only RouteMapActivity hosts show the distance view; it becomes visible even when
     * getAllDistance returns null, and its text is then left unchanged. A value of "12.4" is shown
     * as "12.4 km.".
     */
    public void showRoteDistance()
    {
        if (superMapActivity instanceof RouteMapActivity) {
            TextView distance=(TextView)fragmentView.findViewById(R.id.map_fragment_route_distance);
            distance.setVisibility(View.VISIBLE);
            String allDistance = ((RouteMapActivity) superMapActivity).getAllDistance();
            if (allDistance!=null)
            {
                distance.setText(allDistance + " km.");
            }
        }
    }
}
