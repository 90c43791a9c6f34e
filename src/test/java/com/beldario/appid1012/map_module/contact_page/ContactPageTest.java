/*
 * Tests of the place page: oldCathedral walks from the map screen through the list of Sights to
 * Old Cathedral's page, and shown reads a text from the fragment that the pager currently shows.
 * One test checks the page's details from the database, its photo count and rating from a local
 * server, its photo gallery and a swipe to the next place. Another checks that a buyer's
 * show-on-map opens the online map or, with no network, an offline map centred on the place. The
 * last opens the page from a search by name.
 */
package com.beldario.appid1012.map_module.contact_page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldario.appid1012.MainMenuTest;
import com.beldario.appid1012.R;
import com.beldario.appid1012.host.AppHost;
import com.beldario.appid1012.host.LocalServer;
import com.beldario.appid1012.map_module.DirectionsTest;
import com.beldario.appid1012.map_module.FavoritesTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.robolectric.RobolectricTestRunner;


/** Jobs 1, 2 and 4: the place page, its details and photos, its map and its photo gallery. */
@RunWith(RobolectricTestRunner.class)
public class ContactPageTest {

    /** From the map screen at the start: the list of Sights, then Old Cathedral's page. */
    static ContactPageActivity oldCathedral(AppHost host) {
        // The pop-up must be closed before the map screen's switcher can be clicked.
        MainMenuTest.closePopUp(host);
        host.step("click:super_map_switcher_list");
        host.step("click:Sights");
        host.step("click:Old Cathedral");
        // "Got it" dismisses the tip shown over the place page.
        host.step("click:Got it");
        return (ContactPageActivity) host.top();
    }

    /** The text of a view on the page the pager shows. */
    static String shown(ContactPageActivity page, int id) {
        // Only the fragment at the pager's current item is read, so after a swipe the same call
        // returns the next place's text.
        View fragment = page.getRegisteredFragment(page.mPager.getCurrentItem()).getView();
        return ((TextView) fragment.findViewById(id)).getText().toString();
    }

    @Test
    public void thePageShowsTheDatabaseDetailsTheServerPhotosAndSwipesToTheNextPlace() throws Exception {
        AppHost host = AppHost.start(true);
        String json = LocalServer.data("place/5001.json");
        // The served rating is changed from 24 to 30, so 30 in the database can only come from the
        // server.
        host.server.route("api.portal.example/place/5001.json", request -> LocalServer.Response.json(json.replace("\"rating_plus\": 24", "\"rating_plus\": 30")));
        ContactPageActivity page = oldCathedral(host.launch());
        assertEquals("NormalContactPageActivity", host.stackNames().get(0));
        assertEquals("Old Cathedral", shown(page, R.id.contact_page_title));
        assertEquals("+49 941 5550101", shown(page, R.id.contact_page_fragment_telephone_data));
        assertEquals("Mo-Sa 09:00-17:00\nSu 12:00-17:00", shown(page, R.id.contact_page_fragment_opening_hours_data));
        // The photo count shown on the page matches the gallery's two pages below.
        assertEquals("2", shown(page, R.id.license_imageview_photo_amount));
        assertTrue(host.server.requests.toString().contains("api.portal.example/place/5001.json"));
        // the server's rating is written back to the database (its version is above 1)
        assertEquals("30", FavoritesTest.rows(host, true, "select ratingPlus from markers where server_id=5001"));

        host.step("click:contact_page_fragment_license_imageview");
        assertEquals("MapGalleryActivity", host.stackNames().get(0));
        ViewPager gallery = (ViewPager) host.top().findViewById(R.id.map_gallery_pager);
        assertEquals(2, gallery.getAdapter().getCount());
        host.step("click:license_imageview_info");
        // The info dialog names the photo's author.
        assertEquals("Guide editors", ((TextView) host.showingDialog().findViewById(R.id.license_imageview_alert_author)).getText().toString());
        host.step("click:OK");
        host.step("back");

        int before = page.mPager.getCurrentItem();
        // Dragging the pager 250 pixels to the left moves it one page forward.
        host.step("drag:contact_page_pager=-250,0");
        assertEquals(before + 1, page.mPager.getCurrentItem());
        assertEquals("River Gate Tower", shown(page, R.id.contact_page_title));
    }

    @Test
    public void showOnMapOpensTheOnlineMapUnlessABuyerIsOffline() throws Exception {
        AppHost host = DirectionsTest.buyer();
        // Visiting the premium offer makes the store restore the buyer's purchase.
        MainMenuTest.drawer(host, "Premium"); // the premium offer asks the store, which restores the purchase
        host.step("wait:1000");
        host.step("click:Buy");
        host.step("click:OK"); // "You already have Premium."
        oldCathedral(host);
        host.step("click:contact_page_fragment_show_on_map");
        assertEquals("SimpleOnlineMapActivity", host.stackNames().get(0));
        // The online map is still opened with "offline_map" as its trigger extra.
        assertEquals("offline_map", host.top().getIntent().getStringExtra("map_trigger"));
        host.step("back");

        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the device counts as offline, so the same button opens the
        // offline map.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        host.step("click:contact_page_fragment_show_on_map");
        assertEquals("SimpleOfflineMapActivity", host.stackNames().get(0));
        // The offline map view is the container's first child.
        MapView map = (MapView) ((ViewGroup) host.top().findViewById(R.id.simple_offline_map_container)).getChildAt(0);
        // The map is centred on Old Cathedral's latitude, within 1e-6.
        assertEquals(49.0199, map.getModel().mapViewPosition.getCenter().latitude, 1e-6);
        Layers layers = map.getLayerManager().getLayers();
        // The first layer renders a map whose bounding box contains the centre; the second is the
        // place's marker.
        assertTrue(((TileRendererLayer) layers.get(0)).getMapDataStore().boundingBox().contains(map.getModel().mapViewPosition.getCenter()));
        assertTrue(layers.get(1) instanceof Marker);
        // closed, the screen destroys its map: the layers go, with the map file and the tile cache
        host.step("back");
        // The layer list taken before closing is now empty.
        assertEquals(0, layers.size());
    }

    @Test
    public void aPlaceFoundByNameOpensItsPageWithAllItsDetails() throws Exception {
        AppHost host = AppHost.start(true).launch();
        MainMenuTest.closePopUp(host);
        host.step("menu:action_bar_search");
        host.step("type:easy_map_toolbar_search_edit_text=Old Cathedral");
        // The key event submits the typed name as the search.
        host.step("key:easy_map_toolbar_search_edit_text");
        host.step("click:super_map_switcher_list");
        host.step("click:Old Cathedral");
        ContactPageActivity page = (ContactPageActivity) host.top();
        // opened by its server id alone
        assertEquals("", page.getIntent().getStringExtra("map_id"));
        // The opening hours still load although the page got only the server id.
        assertEquals("Mo-Sa 09:00-17:00\nSu 12:00-17:00", shown(page, R.id.contact_page_fragment_opening_hours_data));
    }
}
