/*
 * Opens the coordinate search as the picker for the route's end and presses search with empty
 * fields, which shows an error toast and keeps the search screen open. Typed whole and fractional
 * parts of latitude and longitude then close the search, set the drawer's end text and add a user
 * point with those values to the user database.
 */
package com.beldario.appid1012.map_module;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.beldario.appid1012.R;
import com.beldario.appid1012.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchCoordinatesTest {

    /** Empty fields are refused; typed whole and fractional parts become the route end and a user point. */
    @Test
    public void typedCoordinatesBecomeTheRouteEnd() throws Exception {
        // The steps open the end drawer, pick the "to" field, open the search, dismiss its tip,
        // switch to coordinates and press search with every field empty.
        AppHost host = SearchScreens.start("drawer:end;click:get_directions_drawer_to;click:Search;click:tip_three_tab_button;click:search_switch_to_coordinates;click:search_coordinates_search");
        assertEquals("Invalid latitude", ShadowToast.getTextOfLatestToast());
        // The refused search leaves the search screen on top.
        assertEquals("SearchActivity", host.stackNames().get(0));

        // The fractional parts are typed as text, so "0205" keeps its leading zero and joins 49
        // into 49.0205.
        SearchScreens.steps(host, "type:search_coordinates_latitude_start1=49;type:search_coordinates_latitude_end1=0205"
                + ";type:search_coordinates_longitude_start1=12;type:search_coordinates_longitude_end1=0941;click:search_coordinates_search");
        assertEquals("EasyMapActivity", host.stackNames().get(0));
        assertEquals("49.0205, 12.0941", ((TextView) host.top().findViewById(R.id.get_directions_drawer_to)).getText().toString());
        // The user point is stored under the shown text as its name, with the same numbers.
        assertEquals("49.0205|12.0941", SearchScreens.userRow(host, "SELECT latitude, longitude FROM markers WHERE name='49.0205, 12.0941'"));
    }
}
