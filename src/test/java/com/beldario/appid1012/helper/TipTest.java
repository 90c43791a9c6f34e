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
        assertEquals(screen, host.stackNames().get(0));
        assertTrue(host.texts().toString(), MainMenuTest.shown(host, tip));
        host.step("click:Got it");
        assertEquals(1, new MyPreferencesManager(host.app).loadIntPreferences(flag));
        assertEquals(-1, host.stackNames().get(0).indexOf("Tip"));
    }

    static void open(AppHost host, String type, String url) {
        new IntentChooser(host.top(), type, url, "");
        host.settle();
    }

    @Test
    public void theSearchAndMapTabTipsComeOnce() throws Exception {
        AppHost host = AppHost.start(true).launch();
        MainMenuTest.closePopUp(host);
        open(host, "search", "");
        seen(host, "TipTabActivity", "Search places, addresses or coordinates.", "tip_tab_key_search");
        host.step("back");
        open(host, "search", "");
        assertEquals("SearchActivity", host.stackNames().get(0));
        open(host, "favorites", "");
        seen(host, "TipTabActivity", "Switch between the list and the map here.", "tip_tab_key_map");
    }

    @Test
    public void thePlacePageAndRouteTipsComeOnce() throws Exception {
        AppHost host = AppHost.start(true).launch();
        MainMenuTest.closePopUp(host);
        open(host, "map", "1");
        host.step("click:Old Cathedral");
        seen(host, "TipLeftRightActivity", "Swipe left or right to see other places.", "tip_contact_page");
        open(host, "route", "");
        host.step("menu:route_edit");
        host.step("click:route_dialog_ok");
        host.step("row:route_listview:0");
        seen(host, "TipRightCornerActivity", "Tap here to add a place from your favorites.", "tip_routes_key_add_point");
    }
}
