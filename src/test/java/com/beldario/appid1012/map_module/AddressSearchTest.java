/*
 * Tests the address search behind the route drawer's From and To fields. Offline, it searches the
 * addr_search table, or the places' addresses when that table is dropped; online, it uses the
 * geocoder hosts that the local server answers. OPEN_FROM and OPEN_TO are step strings: only
 * OPEN_FROM dismisses the tip, which comes on the first visit. A pick names the drawer button and
 * may save a markers row with user_point=1, and a result without an address is shown as its
 * latitude and longitude joined by a comma.
 */
package com.beldario.appid1012.map_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.beldario.appid1012.R;
import com.beldario.appid1012.helper.MyPreferencesManager;
import com.beldario.appid1012.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AddressSearchTest {

    static final String OPEN_FROM = "drawer:end;click:get_directions_drawer_from;click:Search;click:tip_three_tab_button;click:search_switch_to_address";
    static final String OPEN_TO = "drawer:end;click:get_directions_drawer_to;click:Search;click:search_switch_to_address";

    /**
     * Reads the text of a view on the top screen, here the drawer's From or To button.
     */
    static String button(AppHost host, int id) {
        return ((TextView) host.top().findViewById(id)).getText().toString();
    }

    /** Offline through the address table, nearest first; the pick becomes a user point, listed as history next time. */
    @Test
    public void offlineAddressBecomesAUserPointAndHistory() throws Exception {
        AppHost host = SearchScreens.start(OPEN_FROM + ";click:search_by_address_offline_radio;type:search_by_address_edit_text=Markt"
                + ";key:search_by_address_edit_text"); // the keyboard's Done closes the keyboard
        List<String> texts = host.texts();
        // texts() follows screen order, so Marktgasse 9 must be listed above Marktgasse 4 as the
        // nearer address.
        assertTrue(texts.toString(), texts.indexOf("AppCompatTextView #search_by_address_adapter_title Marktgasse 9")
                < texts.indexOf("AppCompatTextView #search_by_address_adapter_title Marktgasse 4"));

        host.step("click:Marktgasse 4");
        assertEquals("Marktgasse 4", button(host, R.id.get_directions_drawer_from));
        // The pick is saved as a user point with the address as its name and the row's
        // coordinates.
        assertEquals("Marktgasse 4|49.02|12.0968", SearchScreens.userRow(host, "SELECT name, latitude, longitude FROM markers WHERE user_point=1"));

        // The second search lists the saved point as history without typing, and clicking it fills
        // To.
        SearchScreens.steps(host, OPEN_TO + ";click:Marktgasse 4");
        assertEquals("Marktgasse 4", button(host, R.id.get_directions_drawer_to));
    }

    /** A database without an address table: the places' addresses, whose point comes back as numbers. */
    @Test
    public void withoutAddressTableThePlacesAddressesAreSearched() throws Exception {
        AppHost host = SearchScreens.start("");
        // Dropping addr_search makes the search fall back to the places' addresses.
        SearchScreens.onMainDb(host, "DROP TABLE addr_search");
        SearchScreens.steps(host, OPEN_FROM + ";click:search_by_address_offline_radio;type:search_by_address_edit_text=Kirchgasse;click:Kirchgasse 8");
        // The place's point comes back as "latitude, longitude".
        assertEquals("49.0175, 12.0986", button(host, R.id.get_directions_drawer_from));
    }

    /** An address-table row without an address: its point comes back as numbers, found alone or among addresses. */
    @Test
    public void addressRowWithoutAnAddressIsPickedAsItsPoint() throws Exception {
        AppHost host = SearchScreens.start("");
        // The inserted row has only a point and a search key, with no address text.
        SearchScreens.onMainDb(host, "INSERT INTO addr_search (latitude, longitude, msa_search) VALUES (49.015, 12.105, 'domplatz3')");
        SearchScreens.steps(host, OPEN_FROM + ";click:search_by_address_offline_radio;type:search_by_address_edit_text=Domplatz 3;click:search_by_address_adapter_title");
        // Clicking the title view picks the single result, which has no address.
        assertEquals("49.015, 12.105", button(host, R.id.get_directions_drawer_from));

        SearchScreens.steps(host, OPEN_TO + ";click:search_by_address_offline_radio;type:search_by_address_edit_text=Domplatz");
        ListView list = (ListView) host.find("search_by_address_listview");
        // Domplatz 1 comes first, so the inserted row, which is farther, is at index 1.
        assertEquals("Domplatz 1", ((TextView) list.getChildAt(0).findViewById(R.id.search_by_address_adapter_title)).getText().toString());
        host.click(list.getChildAt(1).findViewById(R.id.search_by_address_adapter_title)); // the farther one
        // settle runs pending work before the button is read.
        host.settle();
        assertEquals("49.015, 12.105", button(host, R.id.get_directions_drawer_to));
    }

    /** Online: Bing by default, Yandex for a Russian guide, both answered by the local server's geocoders. */
    @Test
    public void onlineAddressComesFromTheGeocoders() throws Exception {
        AppHost host = SearchScreens.start(OPEN_FROM + ";type:search_by_address_edit_text=Donaukai");
        assertEquals("dev.virtualearth.net", host.server.requests.get(host.server.requests.size() - 1).host);
        // The query sent is the typed words with " City Guide" added, with spaces encoded as +.
        assertTrue(host.server.requests.get(host.server.requests.size() - 1).query.startsWith("query=Donaukai+City+Guide&"));
        host.step("click:Donaukai 3, Regensburg");
        assertEquals("Donaukai 3, Regensburg", button(host, R.id.get_directions_drawer_from));
        // the point is named by the words typed, without what was added for the geocoder
        assertEquals("Donaukai|49.0217|12.0936", SearchScreens.userRow(host, "SELECT name, latitude, longitude FROM markers WHERE user_point=1"));

        // A ru start language switches the online search to the other geocoder host.
        new MyPreferencesManager(host.app).saveStringPreferences("start_default_language", "ru");
        SearchScreens.steps(host, OPEN_TO + ";type:search_by_address_edit_text=Schlossweg 12");
        assertEquals("geocode-maps.yandex.ru", host.server.requests.get(host.server.requests.size() - 1).host);
        host.step("click:Schlossweg 12, Regensburg");
        assertEquals("Schlossweg 12, Regensburg", button(host, R.id.get_directions_drawer_to));
        // The saved point is found by the typed words, which are its name.
        assertEquals("49.0182|12.1007", SearchScreens.userRow(host, "SELECT latitude, longitude FROM markers WHERE name='Schlossweg 12'"));
    }
}
