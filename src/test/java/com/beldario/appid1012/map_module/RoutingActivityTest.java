/*
 * Launches with autoDownload off, reaches the favourites' offline map from the map circle and
 * opens the directions screen. There the map is deleted and downloaded again, after which the
 * button reads Delete and the have-map view is visible. A start picked by search and My location
 * as the end, with walking chosen, then generate a route, which returns to the favourites map with
 * a distance in km and one drawn line.
 */
package com.beldario.appid1012.map_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.beldario.appid1012.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RoutingActivityTest {

    /**
     * From the favourites' offline map (request 174): the map is deleted and downloaded again on the
     * directions screen, whose unzip receiver brings the route controls back; the route is drawn there.
     */
    @Test
    public void directionsScreenReturnsTheRouteToTheFavouritesMap() throws Exception {
        AppHost host = AppHost.start(true);
        host.autoDownload = false;
        host.launch();
        DirectionsTest.closePopUp(host);
        host.step("click:super_map_circle");
        host.step("click:tip_three_tab_button");
        host.step("click:super_map_switcher_offline");
        host.step("click:Directions");
        assertEquals("RoutingActivity", host.stackNames().get(0));
        // The first click and OK delete the map; the second click and OK start its download, which
        // the "download" step finishes.
        host.step("click:get_directions_drawer_toolbar_download");
        host.step("click:OK");
        host.step("click:get_directions_drawer_toolbar_download");
        host.step("click:OK");
        host.step("download");
        assertEquals("Delete", ((TextView) host.find("get_directions_drawer_toolbar_download")).getText().toString());
        // The have-map view is visible again only after the unzip has brought the route controls
        // back.
        assertEquals(View.VISIBLE, host.find("get_directions_drawer_have_map").getVisibility());

        host.step("click:get_directions_drawer_from");
        host.step("click:Search");
        host.step("click:tip_three_tab_button");
        host.step("type:search_poi_edit_text=Cathedral");
        host.step("click:Old Cathedral");
        host.step("click:get_directions_drawer_to");
        host.step("click:My location");
        host.step("click:get_directions_drawer_walk");
        host.step("click:get_directions_drawer_generate");
        // Generating the route returns to the favourites map screen.
        assertEquals("FavoriteMapActivity", host.stackNames().get(0));
        assertTrue(DirectionsTest.routeLength(host).endsWith(" km"));
        // Exactly one line is drawn for the route.
        assertEquals(1, DirectionsTest.polylines(host));
    }
}
