/*
 * Robolectric tests that drive the app through AppHost steps to check region switching. Picking a
 * region, from the Offline maps screen or from the region chooser, stores its app id, sets up that
 * region's database and opens its map. The regions come from the local server's relations list or,
 * when that answers with an error, from a saved relations.json. Each test starts a fresh host, and
 * the last one, started with false, expects the empty-list text.
 */
package com.beldario.appid1012.binder_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.beldario.appid1012.MainMenuTest;
import com.beldario.appid1012.R;
import com.beldario.appid1012.database.MainMenu;
import com.beldario.appid1012.helper.MyPreferencesManager;
import com.beldario.appid1012.helper.Settings;
import com.beldario.appid1012.host.AppHost;
import com.beldario.appid1012.host.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegionTest {

    @Test
    public void aRegionPickedFromTheDrawerIsInstalledAndOpened() throws Exception {
        AppHost host = MainMenuTest.drawer(AppHost.start(true).launch(), "Offline maps");
        // The first of stackNames() is the screen on top, as in every check below.
        assertEquals("NewBindActivity", host.stackNames().get(0));
        host.step("click:Eastern Riverlands");
        // Picking a region puts the map over the start screen over the chooser, and no dialog is
        // left showing over it.
        assertEquals("[EasyMapActivity, StartActivity, NewBindActivity]", host.stackNames().subList(0, 3).toString());
        assertNull(host.showingDialog());
        // The region's id 1014 replaces the app id and names the database file main1014.sqlite,
        // whose table must already exist, since this check does not create it.
        assertEquals("1014", new MyPreferencesManager(host.app).loadStringPreferences("APP_ID"));
        String dbName = new Settings().getDbFileName(host.app, "test");
        assertEquals("main1014.sqlite", dbName);
        MainMenu menu = new MainMenu(host.app, dbName);
        assertTrue(menu.isTableExistsWithoutCreating());
        // The test's own connection is closed before the app goes on using the same file.
        menu.closeDatabase();
        host.step("click:super_map_switcher_list");
        // The list switch shows the new region's own categories.
        assertTrue(MainMenuTest.shown(host, "Sights") && MainMenuTest.shown(host, "Food & Drink"));

        host.step("menu:home");
        host.step("click:Offline maps");
        // Back in the chooser, the second row (index 1) is the installed region, and its tick icon
        // is visible.
        View ticked = ((android.widget.ListView) host.top().findViewById(R.id.new_bind_list)).getChildAt(1);
        assertEquals(View.VISIBLE, ticked.findViewById(R.id.standart_listview_item_icon).getVisibility());
    }

    @Test
    public void theRegionChooserListsTheServersRegionsThenTheOnesOpenedBefore() throws Exception {
        AppHost host = MainMenuTest.mainMenu(AppHost.start(true).launch());
        host.step("click:Choose a region");
        assertEquals("RegionBindActivity", host.stackNames().get(0));
        // Opening the chooser sends its last request to the relations endpoint.
        assertTrue(host.server.requests.get(host.server.requests.size() - 1).toString().contains("relations.example/appsRelations"));
        assertTrue(MainMenuTest.shown(host, "All regions") && MainMenuTest.shown(host, "Westbank Villages"));
        // On a first visit nothing was opened before, so the recent list's title is hidden.
        assertEquals(View.GONE, host.top().findViewById(R.id.region_bind_recent_title).getVisibility());
        host.step("click:Northern Hills");
        // Northern Hills carries the id 1015.
        assertEquals("1015", new MyPreferencesManager(host.app).loadStringPreferences("APP_ID"));

        // the server's list can't be had: the saved relations.json answers, below the region opened before
        host.server.route("relations.example/appsRelations/api/getList/", request -> new LocalServer.Response(500, "text/plain", new byte[0]));
        MainMenuTest.backToMenu(host);
        host.step("click:Choose a region");
        assertTrue(MainMenuTest.shown(host, "Opened before") && MainMenuTest.shown(host, "Eastern Riverlands"));
        // The region just opened heads the recent list.
        assertEquals("Northern Hills", ((android.widget.TextView) ((android.widget.ListView) host.top().findViewById(R.id.region_bind_recent_list))
                .getChildAt(0).findViewById(R.id.standart_listview_item_text)).getText().toString());
    }

    @Test
    public void anErrorAnswerIsNotKeptAsTheRelationsAndTheNextStartAsksAgain() throws Exception {
        AppHost host = AppHost.start(true);
        // The first launch gets a 500 with a body, which must not be kept as the relations.
        host.server.route("relations.example/appsRelations/api/getList/", request -> new LocalServer.Response(500, "text/plain", "error".getBytes()));
        host.launch();
        host.server.route("relations.example/appsRelations/api/getList/", request -> LocalServer.Response.json(LocalServer.data("relations.json")));
        // Only the relaunch gets the good list, so the region shows only if the app asked again.
        host.step("relaunch");
        MainMenuTest.drawer(host, "Offline maps");
        assertTrue(MainMenuTest.shown(host, "Eastern Riverlands"));
    }

    @Test
    public void withoutTheRelationsFileTheListIsEmpty() throws Exception {
        AppHost host = MainMenuTest.drawer(AppHost.start(false).launch(), "Offline maps");
        assertTrue(MainMenuTest.shown(host, "No regions yet"));
    }
}
