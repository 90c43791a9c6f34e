/*
 * Launches the app, closes the pop-up and opens the map settings from the map screen's menu, which
 * show the offline vector type chosen at the start. Picking Raster in the type dialog and
 * confirming with OK stores the type in the map_setting_type_user preference and shows it on the
 * screen. Back returns to the map screen.
 */
package com.beldario.appid1012.map_module;

import static com.beldario.appid1012.start.PopUpTest.pref;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.beldario.appid1012.MainMenuTest;
import com.beldario.appid1012.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 17: the map screen's menu opens the map settings. */
@RunWith(RobolectricTestRunner.class)
public class MapSettingsTest {

    @Test
    public void theMapScreensMenuOpensMapSettingsWhereTheChosenTypeIsStored() throws Exception {
        AppHost host = AppHost.start(true).launch();
        MainMenuTest.closePopUp(host);
        host.step("menu:Map settings");
        assertEquals("MapSettingsActivity", host.stackNames().get(0));
        assertTrue(MainMenuTest.shown(host, "Vector")); // the start chose the offline vector map
        host.step("click:Map type");
        host.step("click:Raster");
        host.step("click:OK");
        // Raster is stored as 1 in this preference.
        assertEquals(1, pref(host, "map_setting_type_user"));
        assertTrue(MainMenuTest.shown(host, "Raster"));
        host.step("back");
        // Back returns to the map screen the settings were opened from.
        assertEquals("EasyMapActivity", host.stackNames().get(0));
    }
}
