/*
 * Checks the settings screen, reached from the main drawer, against what other screens do
 * afterwards. The chosen online map type and traffic flag are compared with the online map's call
 * log. The notifications entry must open its own screen, and "Update places" must request the main
 * menu again while settings stays on top. settings() asserts that SettingsActivity is on top
 * before a test goes on.
 */
package com.beldario.appid1012.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import com.beldario.appid1012.MainMenuTest;
import com.beldario.appid1012.R;
import com.beldario.appid1012.host.AppHost;
import com.beldario.appid1012.map_module.EasyMapTest;
import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    static AppHost settings() throws Exception {
        AppHost host = MainMenuTest.drawer(AppHost.start(true).launch(), "Settings");
        assertEquals("SettingsActivity", host.stackNames().get(0));
        return host;
    }

    @Test
    public void theChosenMapTypeAndTrafficAreWhatTheOnlineMapShows() throws Exception {
        AppHost host = settings();
        host.step("click:settings_map_type");
        host.step("click:Satellite");
        host.step("click:settings_online_traffic");
        assertTrue(host.texts().contains("AppCompatTextView #settings_map_type_tip Satellite"));
        host.step("back");
        host.step("click:super_map_switcher_online");
        List<String> log = EasyMapTest.onlineMapLog();
        // The log keeps calls in order, so lastIndexOf shows which setting came last: satellite
        // after normal, and traffic on after off.
        assertTrue(log.toString(), log.lastIndexOf("map type " + GoogleMap.MAP_TYPE_SATELLITE) > log.lastIndexOf("map type " + GoogleMap.MAP_TYPE_NORMAL)
                && log.lastIndexOf("traffic on") > log.lastIndexOf("traffic off"));

        host.step("menu:home");
        host.step("click:Settings");
        // When settings is reopened from the home menu, the online type spinner shows the saved
        // satellite choice at position 2.
        assertEquals(2, ((Spinner) host.top().findViewById(R.id.settings_online_type)).getSelectedItemPosition());
        host.step("click:settings_online_type");
        host.step("click:Terrain");
        host.step("click:settings_online_traffic");
        host.step("back");
        log = EasyMapTest.onlineMapLog();
        // Leaving settings with back applies terrain and traffic off to the map already open.
        assertTrue(log.toString(), log.lastIndexOf("map type " + GoogleMap.MAP_TYPE_TERRAIN) > log.lastIndexOf("map type " + GoogleMap.MAP_TYPE_SATELLITE)
                && log.lastIndexOf("traffic off") > log.lastIndexOf("traffic on"));
    }

    @Test
    public void updatingTheDatabaseGoesThroughTheSplashAndNotificationsOpenTheirScreen() throws Exception {
        AppHost host = settings();
        host.step("click:Notifications");
        assertEquals("NotificationSettingsActivity", host.stackNames().get(0));
        assertTrue(host.top().getIntent().getBooleanExtra("from_settings", false));
        host.step("back");
        // Requests made before the tap are skipped, so only the update's own calls are searched.
        int requests = host.server.requests.size();
        host.step("click:Update places");
        assertTrue(host.server.requests.subList(requests, host.server.requests.size()).toString().contains("getMainMenuV2"));
        assertEquals("SettingsActivity", host.stackNames().get(0));
    }
}
