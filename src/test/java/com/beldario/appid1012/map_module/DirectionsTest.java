/*
 * Robolectric tests of the right drawer's route planner on the offline map. They cover picking a
 * start and an end, walking and driving routes, the purchase prompt after five free routes, a
 * store that restores the purchase, a main JSON without the map size, and a damaged walking graph.
 * Static helpers send AppHost step strings and read results back: routeLength polls the route size
 * text, and polylines counts route layers on the top SuperMapActivity's mapsforge view. The
 * counter and the access flag live in MyPreferencesManager, and the alert marker is checked
 * through OfflineMapChecker, so the assertions read them from there.
 */
package com.beldario.appid1012.map_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.widget.TextView;

import com.beldario.appid1012.R;
import com.beldario.appid1012.billing.OfflineMapChecker;
import com.beldario.appid1012.helper.MyPreferencesManager;
import com.beldario.appid1012.host.AppHost;
import com.beldario.appid1012.host.Endpoints;
import com.beldario.appid1012.host.LocalServer;
import com.beldario.appid1012.host.UnpaidBillingService;

import org.junit.Test;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Polyline;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DirectionsTest {

    /** The pop-up shows once per process, so only the first launch of a test run has it. */
    static void closePopUp(AppHost host) {
        // Only the bottom-most stack entry is checked; if the pop-up is not first, no step is
        // sent.
        if (host.stackNames().get(0).equals("PopUpActivity")) {
            host.step("click:pop_up_close");
        }
    }

    /** The length of the route on the offline map, once built. */
    static String routeLength(AppHost host) {
        // Polls at most 20 times with 500 ms waits (about 10 s) while the size text is still
        // empty; if routing never finishes, the empty text is returned and the caller's endsWith("
        // km") check fails.
        for (int i = 0; i < 20 && ((TextView) host.find("map_osm_fragment_vector_routing_size")).length() == 0; i++) {
            host.step("wait:500");
        }
        return ((TextView) host.find("map_osm_fragment_vector_routing_size")).getText().toString();
    }

    /** The routes drawn on the offline map of the screen on top. */
    static int polylines(AppHost host) {
        int count = 0;
        // Casts the top activity to SuperMapActivity, so this works only while a map screen is on
        // top; the count has one for each Polyline layer, and other layers such as markers are
        // ignored.
        for (Layer layer : ((SuperMapActivity) host.top()).mapOsmForgeFragment.mapView.getLayerManager().getLayers()) {
            count += layer instanceof Polyline ? 1 : 0;
        }
        return count;
    }

    /** The right drawer's route, by car or on foot ("walk"), between the points chosen. */
    static String route(AppHost host, String mode) {
        // The drawer is reopened on each call, because building a route leaves the map showing.
        host.step("drawer:end");
        host.step("click:get_directions_drawer_" + mode);
        host.step("click:get_directions_drawer_generate");
        return routeLength(host);
    }

    /**
     * Start is "My location"; the end is picked through the search screen's third tab by typing
     * "Cathedral" and clicking the result. The pop-up is closed first, so the drawer steps reach
     * the map screen.
     */
    static void chooseMyLocationToOldCathedral(AppHost host) {
        closePopUp(host);
        host.step("drawer:end");
        host.step("click:get_directions_drawer_from");
        host.step("click:My location");
        host.step("click:get_directions_drawer_to");
        host.step("click:Search");
        host.step("click:tip_three_tab_button");
        host.step("type:search_poi_edit_text=Cathedral");
        host.step("click:Old Cathedral");
    }

    /** From the user's position to a favourite, on foot then by car, each on its own graph; then the gate. */
    @Test
    public void drawerRoutesOnFootAndByCarFiveTimesThenTheBuyPromptComes() throws Exception {
        // The host is launched at once here, unlike the test that swaps the main JSON route before
        // launch.
        AppHost host = AppHost.start(true).launch();
        closePopUp(host);
        host.step("click:super_map_switcher_list");
        host.step("click:Sights");
        host.step("click:contacts_listview_favorite_button");
        host.step("click:super_map_switcher_offline");
        host.step("drawer:end");
        // Before any points are chosen, the drawer's toolbar must not be shown.
        assertFalse(host.top().findViewById(R.id.get_directions_drawer_toolbar).isShown());
        host.step("click:get_directions_drawer_from");
        host.step("click:My location");
        host.step("click:get_directions_drawer_to");
        host.step("click:Favorites");
        host.step("click:Old Cathedral");
        // The end field shows the favourite's name once it is picked from the Favorites list.
        assertEquals("Old Cathedral", ((TextView) host.find("get_directions_drawer_to")).getText().toString());

        String onFoot = route(host, "walk");
        assertEquals(1, polylines(host));
        String byCar = route(host, "car");
        assertTrue(onFoot + " / " + byCar, onFoot.endsWith(" km") && byCar.endsWith(" km"));
        // Different lengths prove the two modes use separate graphs rather than one route
        // relabelled.
        assertNotEquals(onFoot, byCar);
        assertEquals(1, polylines(host));

        // The user must buy the offline map (language, paid map, no purchase): five routes are free.
        for (int i = 3; i <= 5; i++) {
            // Routes one and two were the walk and the car above, so i runs 3..5; clicking the
            // routing info clears the drawn route before the next one is built.
            host.step("click:map_osm_fragment_vector_routing_info");
            assertTrue(route(host, "walk").endsWith(" km"));
        }
        // After five routes the counter stored in preferences reads 5, and the alert marker file
        // must exist.
        assertEquals(5, new MyPreferencesManager(host.app).loadIntPreferences("offline_map_show_calculate_counter"));
        assertTrue(new OfflineMapChecker().alertFileExists(host.app));
        host.step("click:map_osm_fragment_vector_routing_info");
        // The routing info click removes the fifth route, leaving no polyline before the gated
        // attempt.
        assertEquals(0, polylines(host));
        host.step("drawer:end");
        host.step("click:get_directions_drawer_generate");
        // The sixth generate shows a dialog instead of a route, and its message must be the
        // click_buy string.
        TextView prompt = (TextView) host.showingDialog().findViewById(android.R.id.message);
        assertEquals(host.app.getString(R.string.click_buy), prompt.getText().toString());
        host.step("click:Buy");
        // The Buy click sends an intent out of the app that carries the product id.
        assertTrue(host.outsideIntents().toString().contains("offline_map_access1012"));
        host.step("wait:1500");
        assertEquals(0, polylines(host));
        // After the wait no route appears and the access flag stays 0, since this launch's store
        // returns no purchase.
        assertEquals(0, new MyPreferencesManager(host.app).loadIntPreferences("offline_map_access"));
    }

    /** The launch with a store that restores the offline map's purchase (test code only). */
    public static AppHost buyer() throws Exception {
        // The local server is started and made the proxy before the host is built on it, so the
        // app's requests reach it from launch.
        LocalServer server = Endpoints.server();
        server.start();
        server.becomeProxy();
        // An anonymous AppHost subclass replaces only the billing service; launch() runs after the
        // override is in place.
        return new AppHost(server) {
            @Override
            protected IBinder billingService() {
                return new UnpaidBillingService(app) {
                    @Override
                    public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
                        // The parent's bundle is kept and two parallel lists are added: one item
                        // id with one purchase data entry "{}", matched by index.
                        Bundle owned = super.getPurchases(apiVersion, packageName, type, token);
                        owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(Arrays.asList("offline_map_access1012")));
                        owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(Arrays.asList("{}")));
                        return owned;
                    }
                };
            }
        }.launch();
    }

    /** A user whose purchase the store restores passes the prompt: the next click builds the route. */
    @Test
    public void restoredPurchaseLetsTheRouteThrough() throws Exception {
        // The alert file is created before the route is asked for, so the gate is armed before the
        // first generate click.
        AppHost host = buyer();
        new OfflineMapChecker().createAlertFile(host.app);
        chooseMyLocationToOldCathedral(host);
        host.step("click:get_directions_drawer_generate");
        // No dialog appears and the access flag becomes 1, so the restored purchase was read from
        // getPurchases.
        assertNull(host.showingDialog());
        assertEquals(1, new MyPreferencesManager(host.app).loadIntPreferences("offline_map_access"));
        assertTrue(route(host, "car").endsWith(" km"));
    }

    /** A main JSON without the map's size still lets the drawer draw routes. */
    @Test
    public void routesAreDrawnWhenTheMainJsonHasNoMapSize() throws Exception {
        // start(true) returns a host not yet launched, so the main JSON route can be replaced
        // before the app first fetches it.
        AppHost host = AppHost.start(true);
        String json = LocalServer.data("main_json.json");
        host.server.route("api.portal.example/api.php", request -> LocalServer.Response.json(json.replace("\"fileSize_v2\": 8544,", "")));
        chooseMyLocationToOldCathedral(host.launch());
        assertEquals("", new MyPreferencesManager(host.app).loadStringPreferences("offline_map_file_size_v2"));
        assertTrue(route(host, "walk").endsWith(" km"));
    }

    /** A damaged walking graph is loaded three times, then given up. */
    @Test
    public void aDamagedGraphIsLoadedThreeTimesAtMost() throws Exception {
        AppHost host = AppHost.start(true).launch();
        // The walking graph's nodes file is overwritten with 10 bytes before the route is asked
        // for.
        File nodes = new File(Environment.getExternalStorageDirectory(), "mobotex/offlineMap1012-gh/offlineMap1012-gh/nodes");
        Files.write(nodes.toPath(), new byte[10]);
        chooseMyLocationToOldCathedral(host);
        host.step("drawer:end");
        host.step("click:get_directions_drawer_walk");
        host.step("click:get_directions_drawer_generate");
        // A fixed 3 s wait gives the retries time to run before the log is read.
        host.step("wait:3000");
        int loads = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MapOsmForgeFragment")) {
            // Each failed load logs one message starting with this text under the fragment's tag;
            // exactly three means three tries, then it stops.
            loads += item.msg.startsWith("An error happend while creating graph") ? 1 : 0;
        }
        assertEquals(3, loads);
    }
}
