/*
 * Checks the screen for editing a saved place's name and description. The place is Old Cathedral,
 * saved as a favourite from the Sights list and opened from the favourites map. The test reads its
 * markers row, server_id 5001, after Add and again after Cancel.
 */
package com.beldario.appid1012.map_module;

import static org.junit.Assert.assertEquals;

import com.beldario.appid1012.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddUserPointTest {

    /** Opened from the favourites list by id: Add saves the name and description, Cancel saves nothing. */
    @Test
    public void nameAndDescriptionAreSavedOnAddOnly() throws Exception {
        // The semicolon-separated steps star the first Sights place, go to the offline map, open
        // the favourites, dismiss a tip and edit the entry.
        AppHost host = SearchScreens.start("click:super_map_switcher_list;click:Sights;click:contacts_listview_favorite_button"
                + ";click:super_map_switcher_offline;click:big_circle_view_text;click:tip_three_tab_button;click:favorite_markers_adapter_edit");
        assertEquals("AddUserPointActivity", host.stackNames().get(0));
        // The name field starts filled with the place's name.
        assertEquals("[AppCompatEditText #map_add_user_point_name_edittext Old Cathedral]", host.texts().subList(0, 1).toString());

        SearchScreens.steps(host, "type:map_add_user_point_name_edittext=Cathedral;type:map_add_user_point_description_edittext=Go early;click:map_add_user_point_add");
        assertEquals("FavoriteMapActivity", host.stackNames().get(0));
        assertEquals("Cathedral|Go early", SearchScreens.userRow(host, "SELECT name, description FROM markers WHERE server_id=5001"));

        // Cancel after typing Dom must leave the saved row as it was.
        SearchScreens.steps(host, "click:favorite_markers_adapter_edit;type:map_add_user_point_name_edittext=Dom;click:map_add_user_point_cancel");
        assertEquals("FavoriteMapActivity", host.stackNames().get(0));
        assertEquals("Cathedral|Go early", SearchScreens.userRow(host, "SELECT name, description FROM markers WHERE server_id=5001"));
    }
}
