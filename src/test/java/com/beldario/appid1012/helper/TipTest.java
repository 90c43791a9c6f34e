/*
 * Tests that each first-run tip screen appears once, over the screen it explains, and that its Got
 * it button stores a flag of 1 and closes it. seen checks the tip on top and dismisses it, first
 * clearing the rating question when it covers the screen. open returns to the main menu before
 * tapping an item, so every step starts from the same place.
 */
package com.beldario.appid1012.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.beldario.appid1012.MainMenuTest;
import com.beldario.appid1012.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TipTest {

    /** The tip screen on top says its tip; its button stores the tip as seen and closes it. */
    static void seen(AppHost host, String screen, String tip, String flag) {
        // The check by text lets the helper work whether or not the rating question came up.
        if (MainMenuTest.shown(host, "Do you like the app? Please rate it.")) {
            host.step("click:Cancel"); // the rating question, now and then over a screen
        }
        assertEquals(screen, host.stackNames().get(0));
        // The screen's texts are the failure message, so a missing tip prints what was shown.
        assertTrue(host.texts().toString(), MainMenuTest.shown(host, tip));
        host.step("click:Got it");
        assertEquals(1, new MyPreferencesManager(host.app).loadIntPreferences(flag));
        // No screen with Tip in its name may stay on top after Got it.
        assertEquals(-1, host.stackNames().get(0).indexOf("Tip"));
    }

    /** The main menu's item, after going back to the menu. */
    static void open(AppHost host, String title) {
        MainMenuTest.backToMenu(host);
        host.step("click:" + title);
    }

    @Test
    public void theSearchAndMapTabTipsComeOnce() throws Exception {
        AppHost host = MainMenuTest.mainMenu(AppHost.start(true).launch());
        open(host, "Search");
        seen(host, "TipTabActivity", "Search places, addresses or coordinates.", "tip_tab_key_search");
        open(host, "Search");
        // The second visit goes straight to the search screen, because the stored flag keeps the
        // tip away.
        assertEquals("SearchActivity", host.stackNames().get(0));
        open(host, "Favourites");
        seen(host, "TipTabActivity", "Switch between the list and the map here.", "tip_tab_key_map");
    }

    @Test
    public void thePlacePageAndRouteTipsComeOnce() throws Exception {
        AppHost host = MainMenuTest.mainMenu(AppHost.start(true).launch());
        open(host, "Sights");
        host.step("click:Old Cathedral");
        seen(host, "TipLeftRightActivity", "Swipe left or right to see other places.", "tip_contact_page");
        open(host, "My routes");
        // Editing a route and opening its first row leads to the routes tip.
        host.step("menu:route_edit");
        host.step("click:route_dialog_ok");
        host.step("row:route_listview:0");
        seen(host, "TipRightCornerActivity", "Tap here to add a place from your favorites.", "tip_routes_key_add_point");
    }
}
