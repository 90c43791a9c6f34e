package com.beldario.appid1012.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.beldario.appid1012.MainMenuTest;
import com.beldario.appid1012.R;
import com.beldario.appid1012.host.AppHost;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    static AppHost settings() throws Exception {
        AppHost host = MainMenuTest.drawer(AppHost.start(true).launch(), "Settings");
        assertEquals("SettingsActivity", host.stackNames().get(0));
        return host;
    }

    static MapView mapView(View view) {
        if (view instanceof MapView) {
            return (MapView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            MapView found = mapView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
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
        final GoogleMap[] map = new GoogleMap[1];
        mapView(host.top().getWindow().getDecorView()).getMapAsync(googleMap -> map[0] = googleMap);
        host.settle();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map[0].getMapType());
        assertTrue(map[0].isTrafficEnabled());

        host.step("menu:home");
        host.step("click:Settings");
        assertEquals(2, ((Spinner) host.top().findViewById(R.id.settings_online_type)).getSelectedItemPosition());
        ((Spinner) host.top().findViewById(R.id.settings_online_type)).setSelection(3);
        host.step("click:settings_online_traffic");
        host.step("back");
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, map[0].getMapType());
        assertEquals(false, map[0].isTrafficEnabled());
    }

    @Test
    public void updatingTheDatabaseGoesThroughTheSplashAndNotificationsOpenTheirScreen() throws Exception {
        AppHost host = settings();
        host.step("click:Notifications");
        assertEquals("NotificationSettingsActivity", host.stackNames().get(0));
        assertTrue(host.top().getIntent().getBooleanExtra("from_settings", false));
        host.step("back");
        int requests = host.server.requests.size();
        host.step("click:Update places");
        assertTrue(host.server.requests.subList(requests, host.server.requests.size()).toString().contains("getMainMenuV2"));
        assertEquals("SettingsActivity", host.stackNames().get(0));
    }
}
