package com.beldario.appid1012.map_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.beldario.appid1012.MainMenuTest;
import com.beldario.appid1012.R;
import com.beldario.appid1012.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchPoiTest {

    /** The directions drawer's start point, picked among the places: with no category found, the places as stored. */
    @Test
    public void routeStartIsAPlaceFoundByName() throws Exception {
        AppHost host = SearchScreens.start("drawer:end;click:get_directions_drawer_from;click:Search;click:tip_three_tab_button");
        List<String> texts = host.texts();
        int first = texts.indexOf("AppCompatTextView #search_poi_title Old Cathedral");
        assertTrue(texts.toString(), first >= 0 && first < texts.indexOf("AppCompatTextView #search_poi_title Old Town Hall")
                && texts.indexOf("AppCompatTextView #search_poi_title Old Town Hall") < texts.indexOf("AppCompatTextView #search_poi_title Market Fountain"));
        assertFalse(texts.toString(), texts.toString().contains("#search_poi_cite"));

        SearchScreens.steps(host, "type:search_poi_edit_text=mu;click:Clock Museum");
        assertEquals("EasyMapActivity", host.stackNames().get(0));
        assertEquals("Clock Museum", ((TextView) host.top().findViewById(R.id.get_directions_drawer_from)).getText().toString());
        assertTrue(ShadowLog.getLogsForTag("Flurry(stand-in)").stream()
                .anyMatch(log -> log.msg.contains("poi search by name=finish search object")));
    }

    /** A search whose text is deleted before it ends: the categories stay. */
    @Test
    public void textDeletedBeforeItsSearchEndsLeavesTheCategories() throws Exception {
        AppHost host = SearchScreens.fromMenu("Search");
        host.step("click:tip_three_tab_button");
        EditText field = (EditText) host.find("search_poi_edit_text");
        field.setText("mu"); // typed and deleted at once: the search for "mu" is still running
        field.setText("");
        host.settle();
        assertTrue(host.texts().toString(), host.texts().contains("AppCompatTextView #search_poi_categories_item_title Museums"));
        assertFalse(host.texts().toString(), host.texts().toString().contains("#search_poi_title"));
    }

    /** A database without the map list: the main menu's maps are the categories, one without a title too. */
    @Test
    public void untitledMenuCategoryOpensItsMap() throws Exception {
        AppHost host = MainMenuTest.mainMenu(SearchScreens.start(""));
        SearchScreens.onMainDb(host, "DROP TABLE map_list", "UPDATE main_menu SET title=NULL WHERE title='Museums'");
        SearchScreens.steps(host, "click:Search;click:tip_three_tab_button;click:search_poi_categories_item_title");
        MapActivity map = (MapActivity) host.top();
        assertEquals(3, map.data.size());
    }

    /** Search as the main menu opens it: categories, then a place, which its map screen shows alone. */
    @Test
    public void placeFoundFromTheMenuIsShownOnItsMap() throws Exception {
        AppHost host = SearchScreens.fromMenu("Search");
        host.step("click:tip_three_tab_button");
        assertEquals("SearchActivity", host.stackNames().get(0));
        assertTrue(host.texts().contains("AppCompatTextView #search_poi_categories_item_title Museums"));

        host.step("type:search_poi_edit_text=mu");
        List<String> texts = host.texts();
        assertTrue(texts.toString(), texts.indexOf("AppCompatTextView #search_poi_title Museums")
                < texts.indexOf("AppCompatTextView #search_poi_title City History Museum"));

        host.step("click:City History Museum");
        MapActivity map = (MapActivity) host.top();
        assertEquals(1, map.data.size());
        assertEquals("5005", map.data.get(0).get("server_id"));
    }
}
