/*
 * Drives the app's route screens end to end under Robolectric through AppHost, which runs steps
 * such as taps, drags, typing and relaunches by text or view id, and checks the results both on
 * screen and in the route and route-point tables. The helpers routes and steps bring a fresh
 * launch to the list of days and answer the rating question whenever it shows. dayNames reads the
 * open RouteActivity, while dayIds and points query the database through whatever activity is on
 * top. The walking-order test measures the stored order against a brute-force optimum on a
 * GraphHopper graph loaded from the offline map files on external storage.
 */
package com.beldario.appid1012.map_module.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.widget.ListView;

import com.beldario.appid1012.R;
import com.beldario.appid1012.database.MapList;
import com.beldario.appid1012.database.RoutePointsTable;
import com.beldario.appid1012.database.RouteTable;
import com.beldario.appid1012.MainMenuTest;
import com.beldario.appid1012.helper.Settings;
import com.beldario.appid1012.host.AppHost;
import com.beldario.appid1012.host.LocalServer;
import com.beldario.appid1012.map_module.EasyMapTest;
import com.beldario.appid1012.map_module.contact_page.RouteContactActivity;

import com.graphhopper.GHRequest;
import com.graphhopper.GraphHopper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RoutesTest {

    /** After the launch: the map screen, then the days as the main menu's "My routes" opens them. */
    private static AppHost routes(AppHost host, String stepsBefore) {
        // Index 0 of the stack is the top activity, so a launch may leave the promo pop-up above
        // the map; it is closed first so the given steps act on the map screen. Putting the close
        // inside the string passed to steps means a rating prompt that follows it is still
        // answered.
        steps(host, (host.stackNames().get(0).equals("PopUpActivity") ? "click:pop_up_close;" : "") + stepsBefore);
        // The click goes to the host returned by MainMenuTest.mainMenu, and the original host is
        // returned so calls can chain.
        steps(MainMenuTest.mainMenu(host), "click:My routes");
        return host;
    }

    /** The user's steps; the app's "rate it" question, asked now and then, is answered Cancel. */
    private static void steps(AppHost host, String steps) {
        // Steps are separated by semicolons. An empty stepsBefore still yields one empty piece,
        // which is skipped, but the rating check after it still runs.
        for (String step : steps.split(";")) {
            if (!step.isEmpty()) {
                host.step(step);
            }
            // The check runs after every step because the prompt can appear after any screen
            // change, and it must be gone before the next step looks for its target.
            if (host.texts().toString().contains("Please rate it")) {
                host.step("click:Cancel");
            }
        }
    }

    /**
     * Reads the activity's in-memory routeArray, so the result is in list order rather than
     * database order; the cast fails unless RouteActivity is on top.
     */
    private static List<String> dayNames(AppHost host) {
        List<String> names = new ArrayList<>();
        for (Route route : ((RouteActivity) host.top()).routeArray) {
            names.add(route.name);
        }
        return names;
    }

    /** Name to id of this app's days. */
    private static HashMap<String, String> dayIds(AppHost host) {
        // Opens its own table handle and closes it before returning, so callers need no cleanup.
        // Only app_id 1012 rows are read, which keeps days seeded under other app ids out. If two
        // days share a name, the later row wins in the map.
        RouteTable table = new RouteTable(host.top());
        SparseArray<HashMap<String, String>> rows = table.select(new String[] {"id", "name"}, "app_id=?", new String[] {"1012"});
        table.closeDatabase();
        HashMap<String, String> ids = new HashMap<>();
        for (int i = 0; i < rows.size(); i++) {
            ids.put(rows.get(i).get("name"), rows.get(i).get("id"));
        }
        return ids;
    }

    /** The points of a day in my_order: column values joined by ":". */
    private static List<String> points(AppHost host, String dayId, String... columns) {
        RoutePointsTable table = new RoutePointsTable(host.top());
        // Rows are filtered by the day id in map_id and sorted by my_order ascending, so the list
        // follows the stored route order; for example, the columns name and distance give entries
        // like "Café am Brunnen:0".
        SparseArray<HashMap<String, String>> rows = table.select(columns, "map_id=?", new String[] {dayId}, "my_order ASC");
        table.closeDatabase();
        List<String> points = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            StringBuilder point = new StringBuilder();
            for (String column : columns) {
                // A separator goes before every value except the first, checked by the builder's
                // length, so an empty first value also drops the separator after it; a null cell
                // appends as "null".
                point.append(point.length() > 0 ? ":" : "").append(rows.get(i).get(column));
            }
            points.add(point.toString());
        }
        return points;
    }

    @Test
    public void daysAreAddedByTheWheelDeletedAndRenumberedInDayOrderAndADayOpensItsMap() throws Exception {
        AppHost host = routes(AppHost.start(true).launch(), "");
        assertTrue(host.find("route_download").isShown());
        // The edit dialog's wheel is dragged 680 pixels up, which the test expects to land on 11
        // days; the count is then read back from the activity.
        steps(host, "menu:route_edit;drag:route_dialog_picker=0,-680;click:route_dialog_ok");
        assertEquals(11, dayNames(host).size());
        // Day 11's row id is kept so that the renumbering can be checked by identity, not by name.
        String eleventh = dayIds(host).get("Day 11");
        // A long press on Day 2 asks for confirmation, and OK deletes it, leaving ten days.
        steps(host, "long:Day 2;click:OK");
        assertEquals(Arrays.asList("Day 1", "Day 2", "Day 3", "Day 4", "Day 5", "Day 6", "Day 7", "Day 8", "Day 9", "Day 10"), dayNames(host));
        // renumbered in the order of their numbers: Day 11 is now Day 10
        assertEquals(eleventh, dayIds(host).get("Day 10"));
        // the wheel left at 1: the days after the first go, once confirmed
        steps(host, "menu:route_edit;click:route_dialog_ok");
        // Going from ten days to one removes the nine after the first, and the confirmation states
        // that count.
        assertTrue(host.texts().toString(), host.texts().toString().contains("Remove 9 days?"));
        steps(host, "click:OK;row:0");
        // row:0 opens the first day; a tip activity is pushed above its RouteMapActivity, hence
        // the three-entry stack check and the "Got it" before the map is read.
        assertEquals(Arrays.asList("TipRightCornerActivity", "RouteMapActivity", "RouteActivity"), host.stackNames().subList(0, 3));
        steps(host, "click:Got it");
        // The map screen receives the day's row id as mapId and its name as the action-bar title.
        assertEquals(dayIds(host).get("Day 1"), ((RouteMapActivity) host.top()).mapId);
        assertEquals("Day 1", ((RouteMapActivity) host.top()).getSupportActionBar().getTitle());
    }

    @Test
    public void aDayListsItsPointsWithWalkingDistancesAndItsRowsMoveDeleteAndOpenThePlacePage() throws Exception {
        AppHost host = routes(AppHost.start(true).launch(), "");
        // Downloading a guide route fills Day 1 with points. Opening row 0 and dismissing the tip
        // leaves the day's map on top.
        steps(host, "click:route_download;click:route_download_item_open;row:0;click:Got it");
        String day = dayIds(host).get("Day 1");
        List<String> legs = points(host, day, "name", "distance");
        // The last of the four stored points has distance 0. The first has a positive distance,
        // parsed from the text after the colon.
        assertEquals("Café am Brunnen:0", legs.get(3));
        double first = Double.parseDouble(legs.get(0).split(":")[1]);
        assertTrue(legs.toString(), first > 0);
        // the list, built after the distances came, shows them
        steps(host, "click:List");
        // The shown text formats with DecimalFormat "#.##", giving at most two decimals and no
        // trailing zeros, then " m."; for example, 123.456 shows as "123.46 m.".
        assertTrue(host.texts().toString(), host.texts().contains("AppCompatTextView #route_day_distance "
                + new java.text.DecimalFormat("#.##").format(first) + " m."));
        // The first row's down button swaps it with the next one, and my_order is rewritten as 0
        // to 3 in the new order.
        steps(host, "click:route_day_order_down");
        assertEquals(Arrays.asList("Old Town Hall:0", "Old Cathedral:1", "Market Fountain:2", "Café am Brunnen:3"),
                points(host, day, "name", "my_order"));
        String moved = points(host, day, "distance").get(1);
        // The moved point's stored distance must be a plain decimal number that differs from the
        // first distance measured before the move.
        assertTrue(moved, moved.matches("\\d+\\.\\d+") && Double.parseDouble(moved) != first);
        // A long press on the first row's main view deletes that point after OK, and the remaining
        // points are renumbered from 0.
        steps(host, "long:route_day_order_main;click:OK");
        assertEquals(Arrays.asList("Old Cathedral:0", "Market Fountain:1", "Café am Brunnen:2"), points(host, day, "name", "my_order"));
        steps(host, "click:route_day_order;back");
        assertTrue(host.top() instanceof RouteContactActivity);
        // String.valueOf lets the comparison hold whether the id extra was put as a number or as a
        // string.
        assertEquals(points(host, day, "id").get(0), String.valueOf(host.top().getIntent().getExtras().get("id")));
        assertTrue(host.texts().contains("AppCompatTextView #contact_page_title Old Cathedral"));
    }

    @Test
    public void pointsAreAddedFromTheFavouritesAndFromTheChosenMapByListAndInfoWindow() throws Exception {
        // Before the routes open, the first place in the Sights list is marked as a favourite.
        AppHost host = routes(AppHost.start(true).launch(), "click:List;click:Sights;click:contacts_listview_favorite_button");
        // the maps of the source list in another type order than {"4", "3"}: Sights 3, Museums 4
        MapList maps = new MapList(host.top(), new Settings().getDbFileName(host.top(), "test"));
        for (String[] type : new String[][] {{"1", "3"}, {"2", "4"}}) {
            ContentValues values = new ContentValues();
            values.put("type_id", type[1]);
            maps.update(values, "map_id=?", new String[] {type[0]});
        }
        maps.closeDatabase();
        // The day count is confirmed as it stands, the first day is opened, and adding a point
        // starts from the Sights map.
        steps(host, "menu:route_edit;click:route_dialog_ok;row:0;click:Got it;menu:route_add;click:Sights");
        // the chosen map's places, and the marker of one of them tapped on the online map
        EasyMapTest.tapPlace(host, EasyMapTest.place(host, "Market Fountain"));
        steps(host, "click:favorite_route_infowindow_add");
        // The way the last point was added is stored in default preferences; the info-window path
        // records online_map.
        assertEquals("online_map", PreferenceManager.getDefaultSharedPreferences(host.app).getString("map_trigger_for_add_point_to_route", ""));
        steps(host, "back;menu:route_add;click:Favorites;click:List;click:Old Cathedral;back");
        String day = dayIds(host).get("Day 1");
        // Points are stored in the order they were added: the marker's place (5003) first, then
        // the favourite picked from the list (5001).
        assertEquals(Arrays.asList("5003", "5001"), points(host, day, "server_id"));
        // the list was the last way of adding: the next map opens on the list
        steps(host, "menu:route_add;click:Museums");
        // The Museums map opens as a list, read from the map_trigger extra, and shows Clock
        // Museum.
        assertEquals("list", host.top().getIntent().getStringExtra("map_trigger"));
        assertTrue(host.texts().toString(), host.texts().contains("AppCompatTextView #favorite_route_adapter_title Clock Museum"));
    }

    @Test
    public void theChosenGuideRouteReplacesThisAppsDaysOnlyAndAllItsPointsShowOnOneMap() throws Exception {
        AppHost host = AppHost.start(true).launch();
        RouteTable routes = new RouteTable(host.top());
        // Each table is created before the seed rows go in, in case the app has not made it yet on
        // this launch.
        routes.createTableIfNotExists();
        ContentValues otherDay = new ContentValues();
        otherDay.put("name", "Day 1");
        otherDay.put("type", "user");
        otherDay.put("app_id", "1014");
        // The insert returns the new row id, which links the seeded point to its day.
        long otherDayId = routes.insert(otherDay);
        routes.closeDatabase();
        RoutePointsTable otherPoints = new RoutePointsTable(host.top());
        otherPoints.createTableIfNotExists();
        ContentValues otherPoint = new ContentValues();
        otherPoint.put("name", "Harbour");
        otherPoint.put("latitude", 50.0);
        otherPoint.put("longitude", 8.0);
        // map_id is the same link that points() filters on, so the point can be read back under
        // the other day's id.
        otherPoint.put("map_id", otherDayId);
        otherPoints.insert(otherPoint);
        otherPoints.closeDatabase();

        routes(host, "");
        // The days are reduced to one, then the download list is opened, which requests the guide
        // list for app id 1012 from the local server.
        steps(host, "menu:route_edit;click:route_dialog_ok;menu:route_download");
        assertTrue(host.server.requests.toString().contains("GET api.example/gid/api/getList/lang/en/appId/1012"));
        ListView list = (ListView) host.find("route_download_list");
        // The button is looked up inside the second row because every row has a view with the same
        // id.
        host.click(list.getChildAt(1).findViewById(R.id.route_download_item_open));
        assertTrue(host.texts().contains("AppCompatTextView #message Your current route will be deleted. Continue?"));
        steps(host, "click:OK");
        // The chosen guide route brings exactly two days, each holding its points in stored order.
        assertEquals(Arrays.asList("Day 1", "Day 2"), dayNames(host));
        assertEquals(Arrays.asList("5005", "5006"), points(host, dayIds(host).get("Day 1"), "server_id"));
        assertEquals(Arrays.asList("5010", "5007"), points(host, dayIds(host).get("Day 2"), "server_id"));
        routes = new RouteTable(host.top());
        // The other app's single day and its point survive, because replacement covers only app id
        // 1012.
        assertEquals(1, routes.select(new String[] {"id"}, "app_id=?", new String[] {"1014"}).size());
        routes.closeDatabase();
        assertEquals(Arrays.asList("Harbour"), points(host, String.valueOf(otherDayId), "name"));

        // The circle button opens the map of all points behind a one-time tab tip.
        steps(host, "click:route_map_circle");
        assertEquals("TipTabActivity", host.stackNames().get(0));
        steps(host, "click:Got it");
        List<String> shown = new ArrayList<>();
        SparseArray<HashMap<String, String>> data = ((AllPointsMapActivity) host.top()).data;
        // valueAt walks the SparseArray in ascending key order, so the expected names follow the
        // keys, not the days.
        for (int i = 0; i < data.size(); i++) {
            shown.add(data.valueAt(i).get("name"));
        }
        assertEquals(Arrays.asList("City History Museum", "Salt Store Gallery", "Lindenhof Bakery", "Clock Museum"), shown);
    }

    /** The walking length of points ("id:latitude:longitude") in the given order. */
    private static double length(GraphHopper hopper, List<String> points) {
        // Sums leg by leg from point i to i+1, so a list of one point or none gives 0; for three
        // points A, B and C the result is route(A,B) plus route(B,C). Fields 1 and 2 of each
        // id:latitude:longitude entry are the coordinates.
        double length = 0;
        for (int i = 0; i + 1 < points.size(); i++) {
            String[] from = points.get(i).split(":");
            String[] to = points.get(i + 1).split(":");
            length += hopper.route(new GHRequest(Double.parseDouble(from[1]), Double.parseDouble(from[2]),
                    Double.parseDouble(to[1]), Double.parseDouble(to[2])).setAlgorithm("dijkstrabi")).getDistance();
        }
        return length;
    }

    /** The walking length of the shortest order of the points left after the ones done. */
    private static double shortest(GraphHopper hopper, List<String> done, List<String> left) {
        // Tries every permutation by moving one remaining point onto done and recursing, and
        // measures the full order once none are left; four points give 4! = 24 orders. Starting
        // from Double.MAX_VALUE lets the first real length win.
        double shortest = left.isEmpty() ? length(hopper, done) : Double.MAX_VALUE;
        for (String point : left) {
            // Copies keep the caller's lists unchanged across loop iterations.
            List<String> next = new ArrayList<>(left);
            next.remove(point);
            List<String> then = new ArrayList<>(done);
            then.add(point);
            shortest = Math.min(shortest, shortest(hopper, then, next));
        }
        return shortest;
    }

    @Test
    public void aDaysPointsAreOrderedTheShortestWayOnFootAndKeepTheirOrderWithoutTheOfflineMap() throws Exception {
        AppHost host = routes(AppHost.start(true).launch(), "");
        steps(host, "click:route_download;click:route_download_item_open");
        String day = dayIds(host).get("Day 1");
        // The graph is loaded in mobile mode with shortcuts for the fastest weighting; the same
        // graph scores both the app's order and the brute-force optimum.
        GraphHopper hopper = new GraphHopper().forMobile();
        hopper.setCHShortcuts("fastest");
        hopper.load(new File(Environment.getExternalStorageDirectory(), "mobotex/offlineMap1012-gh/offlineMap1012").getAbsolutePath());
        double shortest = shortest(hopper, new ArrayList<String>(), points(host, day, "id", "latitude", "longitude"));
        // The service is started directly with the day id, and settle lets it finish writing
        // my_order before the points are read back.
        Intent order = new Intent(host.top(), RouteCalcService.class).putExtra("mapId", day);
        host.top().startService(order);
        host.settle();
        // The stored order must be as short as the best permutation to within 0.01 of
        // GraphHopper's distance unit, metres.
        assertEquals(shortest, length(hopper, points(host, day, "id", "latitude", "longitude")), 0.01);
        // the offline map deleted on the directions screen: the order stays and the error is told
        List<String> ordered = points(host, day, "id");
        // The test goes back to the directions screen, deletes the offline map from its toolbar,
        // and then reruns the same intent.
        steps(host, "back;back;click:Directions;click:get_directions_drawer_toolbar_download;click:OK");
        host.top().startService(order);
        host.settle();
        assertEquals(ordered, points(host, day, "id"));
        // Robolectric records the broadcasts the app sends, and the last one must carry the
        // order-error action.
        List<Intent> told = shadowOf(host.app).getBroadcastIntents();
        assertEquals("com.beldario.CALC_MARKERS_ORDER_ERROR", told.get(told.size() - 1).getAction());
    }

    @Test
    public void theUsersRouteIsPublishedWithItsDaysInOrderAndIsThenOnTheGuideList() throws Exception {
        AppHost host = routes(AppHost.start(true).launch(), "");
        // Publishing is refused while the days have no places.
        steps(host, "menu:route_upload;click:route_upload");
        assertTrue(host.texts().contains("AppCompatTextView #message The route has days without places."));
        // After a guide download the days have places, but a title alone is still refused when
        // submitted.
        steps(host, "click:OK;click:route_download;click:route_download_item_open;menu:route_upload;type:route_upload_title=My old town");
        steps(host, "click:route_upload");
        assertTrue(host.texts().contains("AppCompatTextView #message Please fill in all fields."));
        steps(host, "click:OK;menu:route_upload;type:route_upload_title=My old town;type:route_upload_description=Two days on foot;click:route_upload");
        assertTrue(host.texts().contains("AppCompatTextView #message Thank you!"));
        String json = null;
        // The loop keeps the json form field of the last POST sent to the save endpoint.
        for (LocalServer.Request request : host.server.requests) {
            if (request.toString().equals("POST routes.example/gid/api/saveNewRouter/lang/en/appId/1012")) {
                json = request.param("json");
            }
        }
        // Points are sent as server ids, one array per day, in day order and each day's my_order.
        assertTrue(json, json.contains("\"points\":[[\"5001\",\"5002\",\"5003\",\"5008\"],[\"5004\",\"5009\"]]"));
        assertTrue(json, json.contains("\"title\":\"My old town\""));
        // When the guide list is fetched again, it shows the published title.
        steps(host, "click:OK;menu:route_download");
        assertTrue(host.texts().toString(), host.texts().contains("AppCompatTextView #route_download_item_title My old town"));
    }
}
