/*
 * A Robolectric test, in native graphics mode, that runs the favourites screen from end to end. It
 * marks Old Cathedral as a favourite with FavoritesTest.sights(), opens FavoriteMapActivity,
 * follows a row to its place page and comes back. A long press on the offline map adds a user
 * point, which is then made a favourite. FavoritesTest.rows checks the markers table, joining rows
 * with ';' and columns with '|'. The online map and the list then show the new points, and the
 * settings menu opens SettingsActivity.
 */
package com.beldario.appid1012.map_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.beldario.appid1012.R;
import com.beldario.appid1012.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/** Job 2: the favourites screen: its list, both maps, a long-pressed user point and the place page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FavoriteMapTest {

    @Test
    public void favouritesOnTheListAndMapsWithALongPressedPoint() throws Exception {
        AppHost host = FavoritesTest.sights();
        host.step("click:contacts_listview_favorite_button"); // Old Cathedral
        host.step("click:super_map_circle");
        // The circle shows a tip first; "Got it" dismisses it before the favourites screen is
        // checked.
        host.step("click:Got it");
        assertEquals("FavoriteMapActivity", host.stackNames().get(0));
        assertTrue(host.texts().contains("AppCompatTextView #favorite_markers_adapter_title Old Cathedral"));
        host.step("click:Old Cathedral");
        assertEquals("FavoriteContactPageActivity", host.stackNames().get(0));
        assertTrue(host.texts().contains("AppCompatTextView #contact_page_title Old Cathedral"));
        host.step("back");

        // a long press on the offline map adds a user point, shown there: its info window's star
        // makes it a favourite
        host.step("click:super_map_switcher_offline");
        host.step("long:map_osm_fragment_vector_maplayout");
        // The long press at the map's centre stores a user point named by its coordinates, not yet
        // a favourite (0).
        assertEquals("49.0190, 12.0970|0", FavoritesTest.rows(host, false, "select name, favorite from markers where user_point=1"));
        host.step("tap:map_osm_fragment_vector_maplayout");
        // A tap opens the point's info window; its star makes the point a favourite, so both rows
        // then read 1.
        assertTrue(host.texts().contains("AppCompatTextView #map_list_title 49.0190, 12.0970"));
        host.step("click:map_list_favorite");
        assertEquals("Old Cathedral|1;49.0190, 12.0970|1", FavoritesTest.rows(host, false, "select name, favorite from markers"));

        host.step("click:super_map_switcher_online");
        SuperMapActivity favorites = (SuperMapActivity) host.top();
        // The online map starts with the two favourites; a long press adds a third point to data.
        assertEquals(2, favorites.data.size());
        host.step("long:map_fragment_mymap");
        assertEquals(3, favorites.data.size());

        host.step("click:super_map_switcher_list");
        List<String> texts = host.texts();
        assertTrue(texts.contains("AppCompatTextView #favorite_markers_adapter_title Old Cathedral"));
        // The list shows the coordinate-named point next to the cathedral.
        assertTrue(texts.contains("AppCompatTextView #favorite_markers_adapter_title 49.0190, 12.0970"));
        host.step("menu:favorite_settings");
        assertEquals("SettingsActivity", host.stackNames().get(0));
    }
}
