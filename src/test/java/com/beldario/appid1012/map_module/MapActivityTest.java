package com.beldario.appid1012.map_module;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import com.beldario.appid1012.helper.IntentChooser;
import com.beldario.appid1012.host.AppHost;
import com.google.android.gms.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Job 3: the places of one map (IntentChooser "map", as the search screen's categories open it)
 * and the one place chosen on the search screen (IntentChooser "search").
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapActivityTest {

    static List<String> titles(AppHost host) {
        List<String> titles = new ArrayList<>();
        for (String line : host.texts()) {
            if (line.contains("#contacts_listview_title ")) {
                titles.add(line.substring(line.indexOf("title ") + 6));
            }
        }
        return titles;
    }

    @Test
    public void thePlacesOfOneMapOnTheListAndMapWithTheNameFilter() throws Exception {
        AppHost host = FavoritesTest.start();
        new IntentChooser(host.top(), "map", "1", "Sights");
        host.settle();
        assertEquals("MapActivity", host.stackNames().get(0));
        assertEquals("[Old Cathedral, Market Fountain, Old Town Hall, River Gate Tower]", titles(host).toString());

        host.step("menu:map_favorite_list_action_bar_search");
        ((EditText) shadowOf((AlertDialog) host.showingDialog()).getView()).setText("town");
        host.step("click:OK");
        assertEquals("[Old Town Hall]", titles(host).toString());
        assertEquals("town", ((android.widget.TextView) host.find("super_map_text_query_tv")).getText().toString());

        host.step("click:super_map_switcher_online");
        MapView online = (MapView) host.find("map_fragment_mymap");
        assertEquals(1, online.getMarkers().size());
        host.step("click:super_map_text_query_clear");
        assertEquals(4, online.getMarkers().size());
    }

    @Test
    public void aPlaceChosenOnTheSearchScreenIsShownAlone() throws Exception {
        AppHost host = FavoritesTest.start();
        new IntentChooser(host.top(), "search", "", "");
        host.settle();
        host.step("click:Got it");
        host.step("type:search_poi_edit_text=fount");
        host.step("click:Market Fountain");
        assertEquals("MapActivity", host.stackNames().get(0));
        assertEquals("[Market Fountain]", titles(host).toString());
    }
}
