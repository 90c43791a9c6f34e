/*
 * Opens the places of a map from the main menu, after FavoritesTest.start has dismissed the launch
 * pop-up, and reads the list through titles, which keeps only the rows of the list's title view in
 * the order AppHost.texts gives them. The tests check that a typed name filter narrows both the
 * list and the map's data, that the list menu reorders the open list, and that a place picked on
 * the search screen opens a map showing only that place.
 */
package com.beldario.appid1012.map_module;

import static org.junit.Assert.assertEquals;

import com.beldario.appid1012.MainMenuTest;
import com.beldario.appid1012.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Job 3: the places of one map (the main menu's "Sights", IntentChooser "map") and the one place
 * chosen on the search screen (the main menu's "Search", IntentChooser "search").
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapActivityTest {

    /**
     * Each text line has the form "AppCompatTextView #contacts_listview_title Old Town Hall", so
     * lines of other views are skipped and the list keeps the screen's order.
     */
    static List<String> titles(AppHost host) {
        List<String> titles = new ArrayList<>();
        for (String line : host.texts()) {
            if (line.contains("#contacts_listview_title ")) {
                // Adding 6, the length of "title ", cuts at the first "title " in the line, giving
                // "Old Town Hall" for the example line.
                titles.add(line.substring(line.indexOf("title ") + 6));
            }
        }
        return titles;
    }

    @Test
    public void thePlacesOfOneMapOnTheListAndMapWithTheNameFilter() throws Exception {
        AppHost host = MainMenuTest.mainMenu(FavoritesTest.start());
        host.step("click:Sights");
        assertEquals("MapActivity", host.stackNames().get(0));
        // All four Sights appear in this order before any filter.
        assertEquals("[Old Cathedral, Market Fountain, Old Town Hall, River Gate Tower]", titles(host).toString());

        host.step("menu:map_favorite_list_action_bar_search");
        // The lowercase "town" still matches "Old Town Hall", so the filter ignores case.
        host.step("type:=town");
        host.step("click:OK");
        assertEquals("[Old Town Hall]", titles(host).toString());
        assertEquals("town", ((android.widget.TextView) host.find("super_map_text_query_tv")).getText().toString());

        host.step("click:super_map_switcher_online");
        SuperMapActivity map = (SuperMapActivity) host.top();
        // The map screen shares the filter: one place in its data until the query is cleared, then
        // all four again.
        assertEquals(1, map.data.size());
        host.step("click:super_map_text_query_clear");
        assertEquals(4, map.data.size());
    }

    @Test
    public void theListMenuSortsTheOpenListByNameAndByDistance() throws Exception {
        AppHost host = MainMenuTest.mainMenu(FavoritesTest.start());
        host.step("click:Museums");
        host.step("menu:map_favorite_list_action_bar_sort_by_name");
        assertEquals("[City History Museum, Clock Museum, Salt Store Gallery]", titles(host).toString());
        host.step("menu:map_favorite_list_action_bar_sort_by_distance");
        // Sorting by distance moves Clock Museum from second place to last, so the two menu items
        // give different orders.
        assertEquals("[City History Museum, Salt Store Gallery, Clock Museum]", titles(host).toString());
    }

    @Test
    public void aPlaceChosenOnTheSearchScreenIsShownAlone() throws Exception {
        AppHost host = MainMenuTest.mainMenu(FavoritesTest.start());
        host.step("click:Search");
        // "Got it" dismisses the tip shown over the search screen before any typing.
        host.step("click:Got it");
        host.step("type:search_poi_edit_text=fount");
        host.step("click:Market Fountain");
        assertEquals("MapActivity", host.stackNames().get(0));
        // The map opened from the search shows only the chosen place.
        assertEquals("[Market Fountain]", titles(host).toString());
    }
}
