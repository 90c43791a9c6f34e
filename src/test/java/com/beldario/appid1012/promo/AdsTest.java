/*
 * Checks ad behaviour in the place list and on place pages, judged by preferences, the analytics
 * lines written to the Android log, the dialog shown, and the intents sent outside the app.
 * mapScreen launches the app and closes the promo pop-up if it is on top. flurry joins the
 * analytics tag's log lines into one string for contains checks, and Robolectric's ShadowLog
 * collects them.
 */
package com.beldario.appid1012.promo;

import static com.beldario.appid1012.start.PopUpTest.pref;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.beldario.appid1012.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    private static AppHost mapScreen() throws Exception {
        AppHost host = AppHost.start(true).launch();
        if ("PopUpActivity".equals(host.stackNames().get(0))) {
            host.step("click:pop_up_close");
        }
        return host;
    }

    private static String flurry() {
        return ShadowLog.getLogsForTag("Flurry(stand-in)").toString();
    }

    @Test
    public void aListAdSlotStaysEmptyWhenTheAdCantBeBuiltOrFailsToLoad() throws Exception {
        AppHost host = mapScreen();
        host.step("click:List");
        host.step("click:Sights");
        ListView list = (ListView) host.find("map_listView");
        // Headers aside, the list holds four places plus one ad slot, and with no ad unit set the
        // slot's frame has no children.
        assertEquals("4 places and an ad slot", 5, list.getCount() - list.getHeaderViewsCount());
        assertEquals(0, ((FrameLayout) list.getChildAt(list.getHeaderViewsCount())).getChildCount());

        // Once an offline native ad unit is set and the list is reopened, the app tries to build
        // an ad. The failure hides the slot and logs error 3, while the places still show.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("admob_number_native_offline", "ca-app-pub-0000000000000000/1000000002").commit();
        host.step("click:Back to categories");
        host.step("click:Sights");
        list = (ListView) host.find("map_listView");
        assertEquals(View.GONE, list.getChildAt(list.getHeaderViewsCount()).getVisibility());
        assertTrue(flurry(), flurry().contains("event errors {native ad list=3}"));
        assertTrue(host.texts().contains("AppCompatTextView #contacts_listview_title Old Cathedral"));
    }

    @Test
    public void theFifthScreenAsksForAnInterstitialAndTheSeventhAsksForARating() throws Exception {
        AppHost host = mapScreen();
        host.step("click:List");
        host.step("click:Sights");
        // The counters are preset so that the first place page opened shows neither an ad request
        // nor a dialog, and the second page triggers both.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putInt("sub_activity_counter", 5).putInt("ads_counter", 4).commit();
        host.step("click:Old Cathedral");
        host.step("click:Got it");
        assertFalse(flurry(), flurry().contains("ad main"));
        assertNull(host.showingDialog());
        host.step("back");

        host.step("click:Old Cathedral");
        // The interstitial request fails under test and is logged as an error, after which
        // ads_counter reads 1.
        assertTrue(flurry(), flurry().contains("event errors {ad main=1012: 3}"));
        assertEquals(1, pref(host, "ads_counter"));
        assertEquals("NormalContactPageActivity", host.stackNames().get(0));
        assertTrue(host.texts().contains("AppCompatTextView #message Do you like the app? Please rate it."));
        host.step("click:OK");
        // OK on the rating question opens this app's store page and stores 1 under
        // is_need_ask_rate_app.
        assertTrue(host.outsideIntents().toString(), host.outsideIntents().contains("[outside] android.intent.action.VIEW market://details?id=com.beldario.appid1012"));
        assertEquals(1, pref(host, "is_need_ask_rate_app"));
    }
}
