/*
 * Tests the promo pop-up that a launch shows over the map, and provides newProcess and pref, which
 * other tests reuse. newProcess clears the map fragment's static popUpShowed flag by reflection,
 * so the next launch in the same JVM acts like a fresh process. pref returns the raw stored value
 * from default shared preferences, or null for a missing key, so callers compare against the type
 * the app stored.
 */
package com.beldario.appid1012.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.beldario.appid1012.host.AppHost;
import com.beldario.appid1012.map_module.MapOsmForgeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PopUpTest {

    /** As in a new process, where the map shows the pop-up once more (its flag is static). */
    public static void newProcess() throws Exception {
        Field shown = MapOsmForgeFragment.class.getDeclaredField("popUpShowed");
        shown.setAccessible(true);
        // The target is null because the field is static.
        shown.set(null, false);
    }

    public static Object pref(AppHost host, String key) {
        return PreferenceManager.getDefaultSharedPreferences(host.app).getAll().get(key);
    }

    @Test
    public void promoItemsOpenTheStoreTheBoxIsRememberedAndCloseFinishes() throws Exception {
        newProcess();
        AppHost host = AppHost.start(true).launch();
        assertEquals(Arrays.asList("PopUpActivity", "EasyMapActivity", "StartActivity"), host.stackNames());
        assertTrue(host.texts().contains("AppCompatTextView #pop_up_item_title Remove ads + offline map"));
        // Each of the two promo items carries its own Download button.
        assertEquals(2, Collections.frequency(host.texts(), "AppCompatButton #pop_up_item_button Download"));

        host.step("click:Download");
        // The store link may name any one of three packages, so the pattern accepts all of them.
        assertTrue(host.outsideIntents().toString(), host.outsideIntents().get(0).matches(
                "\\[outside] android.intent.action.VIEW market://details\\?id=com\\.(example\\.cityguides|sample\\.navigator|example\\.tripplanner)"));
        host.step("click:pop_up_dont_show");
        // Ticking the box stores true under the activity's key right away, before the pop-up is
        // closed.
        assertEquals(true, pref(host, PopUpActivity.dontShowKey));
        host.step("click:pop_up_close");
        assertEquals(Arrays.asList("EasyMapActivity", "StartActivity"), host.stackNames());

        newProcess();
        // With the static flag cleared again, only the stored preference keeps the pop-up away
        // after the relaunch.
        host.step("relaunch");
        assertEquals(Arrays.asList("EasyMapActivity", "StartActivity"), host.stackNames());
    }
}
