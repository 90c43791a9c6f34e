/*
 * Robolectric tests of EasyMapActivity, the app's start map screen: the catalogue list, the
 * offline mapsforge map, the online Google map, the toolbar search and the zoom rules. Each test
 * calls open(), which launches a fresh host into the host field and closes the offer if it is on
 * top. Helpers read the result back from view texts by id, from the adapter rows, from map layers,
 * from the top activity's data array or from log tags. tapPlace turns a place's coordinates into a
 * tap offset from the map's centre in dp. assertPage checks which place page opened from the
 * intent extras.
 */
package com.beldario.appid1012.map_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.beldario.appid1012.helper.MyPreferencesManager;
import com.beldario.appid1012.host.AppHost;
import com.beldario.appid1012.map_module.easymap.EasyMapActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLngBounds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.model.MapViewPosition;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The map screen (EasyMapActivity) from the app's start, one test per job, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class EasyMapTest {

    /**
     * Set by open(); every helper below reads it, so open() must run first in each test.
     */
    AppHost host;

    EasyMapActivity open() throws Exception {
        host = AppHost.start(true).launch();
        // the offer pops up once per process
        if (host.stackNames().get(0).equals("PopUpActivity")) {
            host.step("click:pop_up_close");
        }
        return (EasyMapActivity) host.top();
    }

    /**
     * Keeps the text after " #id " in each entry: the offset is id.length()+3 for the space, '#',
     * the id and the trailing space. For "AppCompatTextView #map_list_title Market Fountain" with
     * id map_list_title this returns "Market Fountain".
     */
    List<String> texts(String id) {
        List<String> found = new ArrayList<>();
        for (String line : host.texts()) {
            if (line.contains(" #" + id + " ")) {
                found.add(line.substring(line.indexOf(" #" + id + " ") + id.length() + 3));
            }
        }
        return found;
    }

    /**
     * Rows whose item is null are skipped, so only place names are returned, in adapter order.
     */
    List<String> listed(EasyMapActivity easyMap) {
        List<String> names = new ArrayList<>();
        for (MarkersSorted row : easyMap.markersAdapter.array) {
            if (row.item != null) {
                names.add(row.item.get("name"));
            }
        }
        return names;
    }

    /**
     * Always goes through the list view; trigger null stays on the list, otherwise "offline" or
     * "online" switches to that map afterwards.
     */
    void openMap(String name, String trigger) {
        host.step("click:super_map_switcher_list");
        host.step("click:" + name);
        if (trigger != null) {
            host.step("click:super_map_switcher_" + trigger);
        }
    }

    /** The places marked on the offline map (its two marker rebuilds may overlap, so counted by place). */
    int markers(EasyMapActivity easyMap) {
        Set<LatLong> places = new HashSet<>();
        for (Layer layer : easyMap.mapOsmForgeFragment.mapView.getLayerManager().getLayers()) {
            if (layer instanceof org.mapsforge.map.layer.overlay.Marker) {
                places.add(((org.mapsforge.map.layer.overlay.Marker) layer).getLatLong());
            }
        }
        return places.size();
    }

    /** A tap on the online map where it shows the place (its marker's foot), from the map's visible region. */
    public static void tapPlace(AppHost host, HashMap<String, String> place) {
        // The one-slot array lets the async callback hand the GoogleMap out; settle() must run
        // before it is read, or map[0] is still null.
        MapView view = (MapView) host.find("map_fragment_mymap");
        final GoogleMap[] map = new GoogleMap[1];
        view.getMapAsync(googleMap -> map[0] = googleMap);
        host.settle();
        LatLngBounds region = map[0].getProjection().getVisibleRegion().latLngBounds;
        double lng = Double.parseDouble(place.get("longitude")), lat = Double.parseDouble(place.get("latitude"));
        // Longitude maps linearly across the width. Latitude uses Mercator values, since the map
        // stretches towards the poles, with the north edge at y = 0.
        double x = (lng - region.southwest.longitude) / (region.northeast.longitude - region.southwest.longitude) * view.getWidth();
        double y = (mercator(region.northeast.latitude) - mercator(lat))
                / (mercator(region.northeast.latitude) - mercator(region.southwest.latitude)) * view.getHeight();
        float density = host.app.getResources().getDisplayMetrics().density;
        // The tap step takes an offset from the view centre in dp, so pixels have the half size
        // subtracted and are divided by density; y is lifted 2 px so the tap lands just above the
        // marker's foot. Locale.ROOT keeps the decimal point a dot.
        host.step(String.format(java.util.Locale.ROOT, "tap:map_fragment_mymap=%.2f,%.2f",
                (x - view.getWidth() / 2.0) / density, (y - 2 - view.getHeight() / 2.0) / density));
    }

    private static double mercator(double latitude) {
        // The Mercator y of a latitude, ln(tan(π/4 + φ/2)); for 0° it is ln(tan(π/4)) = ln 1 = 0,
        // and it grows faster towards the poles.
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }

    /** The place of the screen's points that has the name. */
    public static HashMap<String, String> place(AppHost host, String name) {
        // Linear scan of the top SuperMapActivity's SparseArray by value; the first match wins,
        // and no match fails the test with an AssertionError.
        android.util.SparseArray<HashMap<String, String>> data = ((SuperMapActivity) host.top()).data;
        for (int i = 0; i < data.size(); i++) {
            if (name.equals(data.valueAt(i).get("name"))) {
                return data.valueAt(i);
            }
        }
        throw new AssertionError("no place " + name);
    }

    /** What the online map stand-in logs it was asked to show (map type, traffic). */
    public static List<String> onlineMapLog() {
        List<String> log = new ArrayList<>();
        // Messages come back in logging order, which the lastIndexOf checks in the tests rely on.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleMap(stand-in)")) {
            log.add(item.msg);
        }
        return log;
    }

    void assertPage(String activity, String mapId, String serverId, boolean byRow) {
        // A tip screen may cover the page on its first opening; it is dismissed before the intent
        // is read.
        if (host.stackNames().get(0).equals("TipLeftRightActivity")) {
            host.step("click:tip_left_right_button");
        }
        Intent intent = host.top().getIntent();
        assertEquals(activity, host.top().getClass().getSimpleName());
        assertEquals(mapId, intent.getStringExtra("map_id"));
        assertEquals(serverId, intent.getStringExtra("server_id"));
        // byRow is true when the "id" extra is anything but -1, so a page opened without that
        // extra (read as 0) counts as by row.
        assertEquals(byRow, intent.getIntExtra("id", 0) != -1);
    }

    @Test
    public void catalogueLeadsFromTheMapsToAPlacePage() throws Exception {
        EasyMapActivity easyMap = open();
        host.step("click:super_map_switcher_list");
        // The three category titles appear in alphabetical order.
        assertEquals(Arrays.asList("Food & Drink", "Museums", "Sights"), texts("search_poi_categories_item_title"));
        host.step("click:Sights");
        // the recommended place first, then the nearest first
        assertEquals(Arrays.asList("Old Cathedral", "Market Fountain", "Old Town Hall", "River Gate Tower"), listed(easyMap));
        host.step("click:Market Fountain");
        // The Sights list opens a normal page for map "1" with an id of -1.
        assertPage("NormalContactPageActivity", "1", "5003", false);
    }

    @Test
    public void aFavouriteShownOnTheMapScreenOpensAmongTheFavourites() throws Exception {
        EasyMapActivity easyMap = open();
        openMap("Sights", null);
        host.step("click:contacts_listview_favorite_button");
        host.step("menu:action_bar_favorites");
        assertEquals(Arrays.asList("Old Cathedral"), listed(easyMap));
        host.step("click:Old Cathedral");
        // A favourite opens the favourites page with an empty map id and an "id" extra other than
        // -1.
        assertPage("FavoriteContactPageActivity", "", "5001", true);
    }

    @Test
    public void theSwitcherShowsTheListTheOfflineAndTheOnlineMap() throws Exception {
        EasyMapActivity easyMap = open();
        assertTrue(easyMap.mapOsmForgeFragment.isVisible());
        host.step("click:super_map_switcher_online");
        // Each switch leaves the previous fragment's field null, so only the shown view is alive.
        assertTrue(easyMap.myMapFragment.isVisible() && easyMap.mapOsmForgeFragment == null);
        host.step("click:super_map_switcher_list");
        assertTrue(easyMap.mapListViewFragment.isVisible() && easyMap.myMapFragment == null);
        host.step("click:super_map_switcher_offline");
        assertTrue(easyMap.mapOsmForgeFragment.isVisible() && easyMap.mapListViewFragment == null);
    }

    @Test
    public void offlineMapOpensOnTheWholeCityAndShowsThePlacesOfTheMapChosen() throws Exception {
        EasyMapActivity easyMap = open();
        MapViewPosition position = easyMap.mapOsmForgeFragment.mapView.getModel().mapViewPosition;
        assertEquals(49.0190, position.getCenter().latitude, 1e-6);
        assertEquals(12.0970, position.getCenter().longitude, 1e-6);
        // the largest zoom at which the city's borders (0.015 degrees wide) fit on the screen
        assertEquals(14, position.getZoomLevel());
        assertEquals(0, markers(easyMap));
        openMap("Museums", "offline");
        assertEquals(3, markers(easyMap));
        assertTrue(easyMap.mapOsmForgeFragment.myLocationOverlay.getLastLocation() != null);
    }

    @Test
    public void onlineMapShowsTheSamePlacesAsTheSettingsAsk() throws Exception {
        EasyMapActivity easyMap = open();
        new MyPreferencesManager(easyMap).saveIntPreferences("map_type_online", 2);
        new MyPreferencesManager(easyMap).saveIntPreferences("map_is_traffic_on", 1);
        openMap("Food & Drink", "online");
        GoogleMap map = easyMap.myMapFragment.map;
        List<String> log = onlineMapLog();
        // Only the last entries count: the last satellite request must come after the last normal
        // one, and traffic on after off, so the saved values 2 and 1 decide the final state.
        assertTrue(log.toString(), log.lastIndexOf("map type " + GoogleMap.MAP_TYPE_SATELLITE) > log.lastIndexOf("map type " + GoogleMap.MAP_TYPE_NORMAL)
                && log.lastIndexOf("traffic on") > log.lastIndexOf("traffic off"));
        assertEquals(3, easyMap.data.size());
        // the camera the offline map left: the city at the zoom that fits it
        assertEquals(49.0190, map.getCameraPosition().target.latitude, 1e-4);
        assertEquals(14, map.getCameraPosition().zoom, 0);
    }

    @Test
    public void tappingAMarkerShowsItsInfoWindowWhichLeadsToItsPage() throws Exception {
        EasyMapActivity easyMap = open();
        openMap("Sights", "online");
        tapPlace(host, place(host, "Market Fountain"));
        // The tap opens the info window, whose title and address show the name and coordinates to
        // four decimals.
        assertEquals(Arrays.asList("Market Fountain"), texts("map_list_title"));
        assertEquals(Arrays.asList("49.0193, 12.0971"), texts("map_list_address"));
        // A tap 120 dp below the centre, off the marker, closes the window.
        host.step("tap:map_fragment_mymap=0,120");
        assertTrue(texts("map_list_title").isEmpty());
        tapPlace(host, place(host, "Market Fountain"));
        host.step("click:map_list_title");
        assertPage("NormalContactPageActivity", "1", "5003", false);
    }

    @Test
    public void toolbarSearchFindsAnAddressOnlineAndShowsAllResultsOnTheMap() throws Exception {
        EasyMapActivity easyMap = open();
        host.step("menu:action_bar_search");
        // an empty query suggests the maps of the sights' types while there is no history
        assertEquals(Arrays.asList("Sights"), texts("action_bar_search_tv"));
        host.step("type:easy_map_toolbar_search_edit_text=Marktgasse 9");
        // The address query goes to the Bing locations service with " City Guide" appended.
        assertTrue(host.server.requests.toString().contains("dev.virtualearth.net/REST/v1/Locations/?query=Marktgasse+9+City+Guide"));
        assertEquals(Arrays.asList("Marktgasse 4, Regensburg", "Marktgasse 9, Regensburg"), texts("action_bar_search_tv"));
        // The key step closes the suggestions and puts both geocoded results into data and onto
        // the offline map.
        host.step("key:easy_map_toolbar_search_edit_text");
        assertTrue(texts("action_bar_search_tv").isEmpty());
        assertEquals(2, easyMap.data.size());
        assertEquals(2, markers(easyMap));
        host.step("menu:action_bar_search");
        host.step("type:easy_map_toolbar_search_edit_text=Market Fountain");
        host.step("click:Market Fountain");
        assertEquals("5003", easyMap.data.get(0).get("server_id"));
        host.step("menu:action_bar_search");
        assertEquals(Arrays.asList("Market Fountain"), texts("action_bar_search_tv"));
    }

    @Test
    public void leavingTheCityOnTheMapShowsTheNeighbouringRegionsApp() throws Exception {
        open();
        // Dragging 200 dp past the city's east edge shows the neighbouring region's name; dragging
        // back hides it; the online map does the same to the north.
        host.step("drag:map_osm_fragment_vector_maplayout=-200,0");
        host.settle(2500, 10000);
        assertEquals(Arrays.asList("Eastern Riverlands"), texts("offline_map_relation_name"));
        host.step("drag:map_osm_fragment_vector_maplayout=200,0");
        host.settle(2500, 10000);
        assertTrue(texts("offline_map_relation_name").isEmpty());
        host.step("click:super_map_switcher_online");
        host.step("drag:map_fragment_mymap=0,200");
        host.settle(2500, 10000);
        assertEquals(Arrays.asList("Northern Hills"), texts("offline_map_relation_name"));
    }

    @Test
    public void aMapPickedFromTheCatalogAfterAKeyboardSearchShowsItsOwnPlaces() throws Exception {
        EasyMapActivity easyMap = open();
        host.step("menu:action_bar_search");
        host.step("type:easy_map_toolbar_search_edit_text=Marktgasse 9");
        assertTrue(texts("action_bar_search_tv").contains("Marktgasse 9, Regensburg"));
        host.step("key:easy_map_toolbar_search_edit_text");
        host.step("click:super_map_switcher_list");
        host.step("click:up_button_layout");
        host.step("click:Sights");
        // After a keyboard search, the catalogue still lists the places of the map picked rather
        // than the search results.
        assertEquals(Arrays.asList("Old Cathedral", "Market Fountain", "Old Town Hall", "River Gate Tower"), listed(easyMap));
    }

    @Test
    public void theOnlineMapKeepsOnePlacePerMarkerAsTheCameraMoves() throws Exception {
        EasyMapActivity easyMap = open();
        openMap("Sights", "online");
        for (int i = 0; i < 3; i++) {
            host.step("drag:map_fragment_mymap=0,20");
            host.settle(1500, 5000);
            host.step("drag:map_fragment_mymap=0,-20");
            host.settle(1500, 5000);
        }
        // After six camera moves, itemsMap still holds one entry per Sights place: four.
        assertEquals(4, easyMap.myMapFragment.itemsMap.size());
    }

    /** The threads running code of an offline map fragment. */
    static Set<Thread> offlineMapThreads() {
        // A thread counts when any frame in its stack names an inner or anonymous class of
        // MapOsmForgeFragment, shown by the "$" after the class name.
        Set<Thread> threads = new HashSet<>();
        for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (Arrays.toString(thread.getValue()).contains(MapOsmForgeFragment.class.getName() + "$")) {
                threads.add(thread.getKey());
            }
        }
        return threads;
    }

    @Test
    public void panningTheOfflineMapLeavesNoNeighbourCheckRunning() throws Exception {
        open();
        Set<Thread> before = offlineMapThreads();
        host.step("drag:map_osm_fragment_vector_maplayout=-200,0");
        host.settle(2500, 10000);
        host.step("drag:map_osm_fragment_vector_maplayout=200,0");
        host.settle(2500, 10000);
        host.step("wait:2000");
        Set<Thread> started = offlineMapThreads();
        // Threads already running before the pans are removed, so only threads the pans started
        // and left alive are counted.
        started.removeAll(before);
        assertEquals(0, started.size());
    }

    @Test
    public void aDamagedMapFileStillOpensTheOfflineMap() throws Exception {
        EasyMapActivity easyMap = open();
        File map = new File(Environment.getExternalStorageDirectory(), "mobotex/offlineMap1012-gh/offlineMap1012.map");
        // Keeps only the first 100 bytes of the map file, then reopens the offline map through the
        // list switcher.
        Files.write(map.toPath(), Arrays.copyOf(Files.readAllBytes(map.toPath()), 100));
        host.step("click:super_map_switcher_list");
        host.step("click:super_map_switcher_offline");
        assertTrue(easyMap.mapOsmForgeFragment.isVisible());
    }

    // ---------------------------------------------------------------- the rules the jobs rest on

    @Test
    public void eachSmallCircleShowsTheTitleColourUntilPressed() throws Exception {
        EasyMapActivity easyMap = open();
        for (CircleSmallView circle : Arrays.asList(easyMap.smallCircleFirst, easyMap.smallCircleSecond)) {
            StateListDrawable states = (StateListDrawable) circle.circleMain.getBackground();
            // In the unpressed state, the current drawable of each circle's state list is a
            // GradientDrawable in the title colour.
            assertEquals(easyMap.titleColor, ((GradientDrawable) states.getCurrent()).getColor().getDefaultColor());
        }
    }

    @Test
    public void searchAsksYandexForARussianGuideAndTheAddressTableWithoutNetwork() throws Exception {
        EasyMapActivity easyMap = open();
        // With "ru" as the language, address search asks Yandex's geocoder, passing the city
        // centre as ll in lng,lat order.
        new MyPreferencesManager(easyMap).saveStringPreferences("start_default_language", "ru");
        host.step("menu:action_bar_search");
        host.step("type:easy_map_toolbar_search_edit_text=Donaukai 17");
        assertTrue(host.server.requests.toString().contains("geocode-maps.yandex.ru/1.x/?geocode=Donaukai+17&format=json&ll=12.0970,49.0190"));
        assertEquals(Arrays.asList("Donaukai 1, Regensburg", "Donaukai 17, Regensburg"), texts("action_bar_search_tv"));
        // With no active network, no request is sent and the typed text is offered as its own
        // suggestion.
        shadowOf((ConnectivityManager) easyMap.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        int asked = host.server.requests.size();
        host.step("type:easy_map_toolbar_search_edit_text=Domplatz 1");
        assertEquals(asked, host.server.requests.size());
        assertEquals(Arrays.asList("Domplatz 1"), texts("action_bar_search_tv"));
        // "lat lng" is a point of its own
        host.step("type:easy_map_toolbar_search_edit_text=49.0201 12.0990");
        // Two numbers parse as a point, and doubles drop the trailing zero, so 12.0990 becomes
        // 12.099.
        assertEquals(Arrays.asList("49.0201,12.099"), texts("action_bar_search_tv"));
    }

    @Test
    public void theCityZoomFitsItsBordersAndPointsFitTheirSpan() throws Exception {
        EasyMapActivity easyMap = open();
        // The city's borders give altitude 12. Two points 0.0041° of longitude apart give 16, and
        // a single point gives 17. Emptying the top border falls back to 10.
        assertEquals(12, easyMap.getAltitudeForMapCenter());
        assertEquals(16, easyMap.calcCenterBtw2Point(49.0193, 12.0936, 49.0217, 12.0977).getAltitude());
        assertEquals(17, easyMap.calcCenterBtw2Point(49.02, 12.09, 49.02, 12.09).getAltitude());
        new MyPreferencesManager(easyMap).saveStringPreferences("map_border_top", "");
        assertEquals(10, easyMap.getAltitudeForMapCenter());
    }
}
