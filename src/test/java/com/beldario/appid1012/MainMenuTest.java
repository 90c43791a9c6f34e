/*
 * Robolectric tests of the main menu, driven through AppHost steps, texts and the requests its
 * local server records. mainMenu reaches the menu by relaunching with the account main JSON and
 * cancelling the update offer, with closePopUp clearing the offers pop-up on the way. shown, tap
 * and backToMenu let later tests read the screen and return to the menu. The tests cover the
 * location listener after a return, the menu rows and weather, the hidden weather block on a
 * failed service, each row's outside intent or screen, and the offer disappearing once taken.
 */
package com.beldario.appid1012;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.beldario.appid1012.helper.MyPreferencesManager;
import com.beldario.appid1012.host.AppHost;
import com.beldario.appid1012.host.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    /**
     * The main menu as the app opens it: on a later start whose main JSON names a newer account
     * version, the map screen opens the main menu with the update offer, which the user cancels.
     */
    public static AppHost mainMenu(AppHost host) {
        closePopUp(host);
        // The property picks the account main JSON for this relaunch only; finally clears it even
        // when the step throws, so later relaunches and tests get the default JSON.
        System.setProperty("mainjson", "account");
        try {
            host.step("relaunch");
        } finally {
            System.clearProperty("mainjson");
        }
        host.step("click:Cancel");
        // The relaunch can bring the pop-up up too, when this process hasn't shown it yet.
        closePopUp(host);
        assertEquals("MainActivity", host.stackNames().get(0));
        return host;
    }

    /** The offers pop-up opens once per process (a static flag), so only the first test meets it. */
    public static void closePopUp(AppHost host) {
        // Index 0 of stackNames is the screen on top.
        if (host.stackNames().get(0).equals("PopUpActivity")) {
            host.step("click:pop_up_close");
        }
    }

    /** From the map screen at the start: the drawer's item. */
    public static AppHost drawer(AppHost host, String item) {
        closePopUp(host);
        host.step("menu:home");
        host.step("click:" + item);
        return host;
    }

    public static boolean shown(AppHost host, String text) {
        for (String line : host.texts()) {
            // Each line is a view's class, its id and its text, so a match on the ending finds the
            // text. The leading space stops "Cancel" matching a line that ends "XCancel"; "18 °C"
            // matches the weather temperature line.
            if (line.endsWith(" " + text)) {
                return true;
            }
        }
        return false;
    }

    /** Back on the menu after another screen (and a garbage collection meanwhile), it follows the location again. */
    @Test
    public void theMenuFollowsTheLocationAgainWhenShownAgain() throws Exception {
        AppHost host = mainMenu(AppHost.start(true).launch());
        host.step("click:Old town from the tower");
        // The collection runs while another screen is on top, so a listener held only weakly would
        // be gone by the time the menu shows again.
        System.gc();
        host.step("back");
        LocationManager locations = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        // The listener the menu now holds must be among those the location service shadow has
        // registered.
        assertTrue(shadowOf(locations).getLocationUpdateListeners().contains(((MainActivity) host.top()).locationManager));
    }

    @Test
    public void searchUpOpensTheMenuWithBannerRowsAndTheWeatherOfTheCityCentre() throws Exception {
        AppHost host = mainMenu(AppHost.start(true).launch());
        List<String> titles = new ArrayList<>();
        for (String line : host.texts()) {
            if (line.contains("#main_menu_item_type1_title ")) {
                // The first "title " is the end of the view id, so adding 6 skips it;
                // "#main_menu_item_type1_title City map" yields "City map".
                titles.add(line.substring(line.indexOf("title ") + 6));
            }
        }
        assertEquals("[City map, Photo gallery, Sights, Museums]", titles.subList(0, 4).toString());
        // The first four titles must come in this order, and there must be 29 titles of this row
        // type in all.
        assertEquals(29, titles.size());
        assertTrue(shown(host, "More") && shown(host, "Drawing: guide editors"));
        assertTrue(shown(host, "18 °C") && shown(host, "Partly cloudy"));
        // The weather request carries the device language and the city centre stored from the main
        // JSON.
        assertTrue(host.server.requests.toString().contains("weather.example/api.php?action=getWeather&lang=en&lat=49.0190&lng=12.0970"));

        host.step("click:Photo gallery"); // the app's API answers the guide's gallery: the places' 12 photos, one a page
        assertEquals("MapGalleryActivity", host.stackNames().get(0));
        assertTrue(host.server.requests.toString().contains("api.portal.example/api.php?action=getGallery&lang=en&appId=1012"));
        assertEquals(12, ((ViewPager) host.top().findViewById(R.id.map_gallery_pager)).getAdapter().getCount());
        host.step("click:license_imageview_info");
        assertEquals("Guide editors", ((TextView) host.showingDialog().findViewById(R.id.license_imageview_alert_author)).getText().toString());
        assertEquals("CC BY-SA 4.0", ((TextView) host.showingDialog().findViewById(R.id.license_imageview_alert_license)).getText().toString());
    }

    @Test
    public void theWeatherLineStaysHiddenWhenTheServiceFails() throws Exception {
        AppHost host = AppHost.start(true);
        // A 503 with an empty body fails the request, so WeatherHelper.update gets null and hides
        // the block.
        host.server.route("weather.example/api.php", request -> new LocalServer.Response(503, "text/plain", new byte[0]));
        mainMenu(host.launch());
        assertEquals(View.GONE, host.top().findViewById(R.id.main_weather).getVisibility());
        // The rest of the menu still renders.
        assertTrue(shown(host, "City map"));
    }

    /** A tap whose screen or outside intent starts at once: a short settle is enough. */
    static void tap(AppHost host, String what) {
        if (what.equals("back")) {
            host.back();
        } else {
            host.click(host.find(what));
        }
        host.settle(150, 10000);
    }

    /** Back (or a dialog's Cancel, where back doesn't close it), until the main menu is on top again. */
    public static void backToMenu(AppHost host) {
        // At most 8 taps, stopping once the menu is on top with no dialog open. Cancel is tapped
        // when a showing dialog offers it, otherwise back.
        for (int i = 0; i < 8 && (!host.stackNames().get(0).equals("MainActivity") || host.showingDialog() != null); i++) {
            tap(host, host.showingDialog() != null && shown(host, "Cancel") ? "Cancel" : "back");
        }
        // Fails when 8 taps were not enough to get back to the menu.
        assertEquals("MainActivity", host.stackNames().get(0));
    }

    @Test
    public void eachRowOpensWhatItsTypeNames() throws Exception {
        AppHost host = mainMenu(AppHost.start(true).launch());
        String[][] rows = {{"Contact us", "SENDTO mailto:guide%40portal.example"},
                {"Tourist office", "VIEW http://tourist-office.example"},
                {"Add your company", "VIEW http://company-catalog.example/client/reg"},
                {"Rate this guide", "VIEW market://details?id=com.beldario.appid1012"},
                {"More city guides", "VIEW market://details?id=com.example.cityguides"},
                {"Call the tourist office", "CALL tel:+499415550100"},
                {"Write to the tourist office", "CHOOSER"},
                {"Cathedral website", "VIEW http://cathedral.example"}};
        for (String[] row : rows) {
            tap(host, row[0]);
            // The newest outside intent must hold the row's action and data; on failure the
            // assertion message shows the intent.
            String last = host.outsideIntents().get(host.outsideIntents().size() - 1);
            assertTrue(last, last.contains(row[1]));
        }
        tap(host, "The guide on the web");
        assertEquals("WebActivity", host.stackNames().get(0));
        WebView web = (WebView) host.top().findViewById(R.id.web_activity_webview);
        // The WebView shadow records the url that the "url" extra led to.
        assertEquals("http://portal.example/guides/1012", shadowOf(web).getLastLoadedUrl());
        assertEquals("The guide on the web", ((AppCompatActivity) host.top()).getSupportActionBar().getTitle().toString());
        tap(host, "back");
        String[][] screens = {{"All categories", "CategoriesListActivity"}, {"Directions", "RoutingActivity"},
                {"My map", "FavoriteMapActivity"}, {"My places on the map", "FavoriteMapActivity"},
                {"Premium access", "BillingActivity"}};
        for (String[] screen : screens) {
            tap(host, screen[0]);
            // Screens whose names start with "Tip" are first-use tips that must be dismissed
            // before the real screen is on top.
            if (host.stackNames().get(0).startsWith("Tip")) { // a screen's first-use tip
                host.step("click:Got it");
            }
            assertEquals(screen[0], screen[1], host.stackNames().get(0));
            backToMenu(host); // past the rating prompt (the seventh screen) and the premium offer's dialog
        }
        host.step("menu:home");
        tap(host, "About");
        assertEquals("AboutActivity", host.stackNames().get(0));
        assertTrue(host.top().findViewById(R.id.about_text).isShown());
        backToMenu(host);
        host.step("menu:home");
        host.step("click:Cheap flights");
        assertTrue(host.outsideIntents().get(host.outsideIntents().size() - 1).contains("VIEW market://details?id=com.example.flights"));
        host.step("menu:home");
        tap(host, "Premium");
        // The drawer's Premium entry tags the offer with "from" = "drawer", while the map's pop-up
        // uses "popup".
        assertEquals("drawer", host.top().getIntent().getStringExtra("from"));
        backToMenu(host);
        tap(host, "City map");
        // City map leaves the menu off the stack: only the map above StartActivity remains.
        assertEquals("[EasyMapActivity, StartActivity]", host.stackNames().toString());
    }

    @Test
    public void aNewerAccountVersionIsOfferedOnceTheUserTakesIt() throws Exception {
        AppHost host = AppHost.start(true).launch();
        // A first launch with the default main JSON never opens the menu.
        assertFalse(host.stackNames().contains("MainActivity"));
        System.setProperty("mainjson", "account");
        try {
            host.step("relaunch");
            assertTrue(host.stackNames().contains("MainActivity"));
            host.step("click:Download");
            assertTrue(host.outsideIntents().toString().contains("VIEW market://details?id=com.beldario.appid1012"));
            // Taking the offer stores the offered account version, 2, and the next relaunch below
            // must then skip the menu.
            assertEquals(2, new MyPreferencesManager(host.app).loadIntPreferences("account_version"));
            host.step("relaunch");
            assertFalse(host.stackNames().contains("MainActivity"));
        } finally {
            System.clearProperty("mainjson");
        }
    }
}
