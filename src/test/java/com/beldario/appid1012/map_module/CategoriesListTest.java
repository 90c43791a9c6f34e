/*
 * A Robolectric test that drives the app only through AppHost step strings ("click:", "menu:",
 * "type:"). It opens the category list from the main menu with SearchScreens.fromMenu, clicks a
 * category to reach MapActivity, then filters that map's places by name through the action-bar
 * search. Assertions read the top activity's fields and host.texts(), whose entries have the form
 * "view class #id text".
 */
package com.beldario.appid1012.map_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.beldario.appid1012.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CategoriesListTest {

    /** The categories as the main menu opens them; a category opens its places, which the name filter narrows. */
    @Test
    public void categoryOpensItsPlacesAndTheNameFilterNarrowsThem() throws Exception {
        AppHost host = SearchScreens.fromMenu("All categories");
        assertTrue(host.texts().containsAll(java.util.Arrays.asList("AppCompatTextView #search_poi_categories_item_title Food & Drink",
                "AppCompatTextView #search_poi_categories_item_title Museums", "AppCompatTextView #search_poi_categories_item_title Sights")));

        host.step("click:Museums");
        MapActivity map = (MapActivity) host.top();
        // Clicking "Museums" must open the map with id "2" and load its three places into data.
        assertEquals("2", map.mapId);
        assertEquals(3, map.data.size());

        host.step("menu:map_favorite_list_action_bar_search");
        // This typing step has nothing before "=", unlike the id-targeted steps in the other
        // tests.
        host.step("type:=clock");
        host.step("click:OK");
        assertEquals("clock", map.textQuery);
        // The query narrows the three museums to one, so data is rebuilt from the filter rather
        // than only hidden in the view.
        assertEquals(1, map.data.size());
        assertEquals("Clock Museum", map.data.get(0).get("name"));
        assertTrue(host.texts().contains("AppCompatTextView #super_map_text_query_tv clock"));
    }
}
