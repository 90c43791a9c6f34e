/*
 * A Robolectric test of the favourites picker used for the route end in the directions drawer.
 * SearchScreens.start and SearchScreens.steps run ';'-separated step strings. With no favourites
 * the picker shows its empty tip. After one place is marked as a favourite, picking it returns to
 * EasyMapActivity and fills the drawer's "to" field.
 */
package com.beldario.appid1012.map_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.beldario.appid1012.R;
import com.beldario.appid1012.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FavoriteListTest {

    /** Without favourites the picker shows its tip; a favourite place picked becomes the route end. */
    @Test
    public void favouritePlaceBecomesTheRouteEnd() throws Exception {
        AppHost host = SearchScreens.start("drawer:end;click:get_directions_drawer_to;click:Favorites");
        // With no favourites yet, only the empty tip text is shown.
        assertTrue(host.texts().contains("AppCompatTextView #map_listView_no_user_markers_tip No places here yet."));

        // "back" leaves the picker; marking the Sights place as a favourite, then reopening the
        // drawer, fills the list.
        SearchScreens.steps(host, "back;click:super_map_switcher_list;click:Sights;click:contacts_listview_favorite_button"
                + ";click:super_map_switcher_offline;drawer:end;click:get_directions_drawer_to;click:Favorites;click:Old Cathedral");
        // Picking closes the picker, so the map screen is again first in the stack.
        assertEquals("EasyMapActivity", host.stackNames().get(0));
        assertEquals("Old Cathedral", ((TextView) host.top().findViewById(R.id.get_directions_drawer_to)).getText().toString());
    }
}
