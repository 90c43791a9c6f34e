/*
 * Robolectric tests, drawing with native graphics, of the offers flow. They cover the reminder
 * alarm and its rescheduling after a boot, and the notification settings. They cover the offers
 * service, which asks coupons.example for offers of the ticked categories and stores them in the
 * coupons table, along with its notification and the offers map. They also cover the trimming of
 * old offers and the tourist dates that join the service's query. offersFor drives a fresh launch
 * through Settings and Notifications, so later steps start with categories chosen.
 */
package com.beldario.appid1012.invitation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.beldario.appid1012.MainMenuTest;
import com.beldario.appid1012.R;
import com.beldario.appid1012.database.CouponTable;
import com.beldario.appid1012.host.AppHost;
import com.beldario.appid1012.host.LocalServer;
import com.beldario.appid1012.map_module.FavoritesTest;
import com.beldario.appid1012.notifications.AlarmHelper;
import com.beldario.appid1012.map_module.EasyMapTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Issue 11: the daily reminder, the offers service, the offers screen, its settings and the tourist dates (issue 17: the main menu's tourist row). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InvitationTest {

    /**
     * Gives the raw stored value, so tests compare against the boxed Integer, Boolean or String as
     * saved, and an absent key gives null.
     */
    static Object pref(AppHost host, String key) {
        return PreferenceManager.getDefaultSharedPreferences(host.app).getAll().get(key);
    }

    /**
     * The shadow lets tests read and remove the scheduled alarms.
     */
    static ShadowAlarmManager alarms(AppHost host) {
        return shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
    }

    /** The offers asked of the offers service, each as its query. */
    static List<String> offerRequests(AppHost host) {
        List<String> queries = new ArrayList<>();
        // A copy of the recorded requests is iterated, so requests the server adds meanwhile do
        // not disturb the loop.
        for (LocalServer.Request request : new ArrayList<>(host.server.requests)) {
            if (request.host.equals("coupons.example")) {
                queries.add(request.query);
            }
        }
        return queries;
    }

    /** From the launch: Settings, Notifications, the categories ticked, Next. */
    static AppHost offersFor(String... categories) throws Exception {
        AppHost host = MainMenuTest.drawer(AppHost.start(true).launch(), "Settings");
        host.step("click:Notifications");
        for (String category : categories) {
            host.step("click:" + category);
        }
        // Next saves the choices; a later test shows it also sets the alarm.
        host.step("click:invitation_next_button");
        return host;
    }

    @Test
    public void theReminderSetsItselfAgainReportsAndRunsTheOffersServiceOnTheAlarmAndAfterABoot() throws Exception {
        AppHost host = AppHost.start(true).launch();
        host.step("alarm");
        // Firing the alarm must schedule the next one, under the same action, more than an hour
        // ahead.
        ShadowAlarmManager.ScheduledAlarm next = alarms(host).peekNextScheduledAlarm();
        assertEquals(AlarmHelper.ALARM_ACTION, shadowOf(next.operation).getSavedIntent().getAction());
        assertTrue(next.triggerAtTime > System.currentTimeMillis() + 3600000);
        String hit = null;
        // The last line on the analytics log tag that mentions reminders is kept, since each later
        // match overwrites hit.
        for (ShadowLog.LogItem sent : ShadowLog.getLogsForTag("Analytics(stand-in)")) {
            hit = sent.msg.contains("reminders") ? sent.msg : hit;
        }
        // hit is also the failure message, so a mismatch prints the logged line.
        assertTrue(hit, hit.contains("tracker=UA-00000000-5") && hit.contains("category=reminders")
                && hit.contains("action=alarm receive") && hit.contains("label=loads"));
        // launch_for_notifications counts the reminder's runs: 1 after the alarm, 2 after the boot
        // below.
        assertEquals(1, pref(host, "launch_for_notifications"));
        assertTrue("offers are off until chosen", offerRequests(host).isEmpty());

        alarms(host).getNextScheduledAlarm(); // a restart forgets the alarms
        host.step("boot");
        // The boot alone must schedule a fresh alarm.
        assertNotNull(alarms(host).peekNextScheduledAlarm());
        assertEquals(2, pref(host, "launch_for_notifications"));
    }

    @Test
    public void theSettingsAreSavedRestoredAndSetTheAlarmAndTheSwitchTurnsTheOffersOff() throws Exception {
        AppHost host = offersFor("Food and drinks", "Tourism in the city");
        assertEquals("SettingsActivity", host.stackNames().get(0));
        assertEquals(true, pref(host, "invitation_switch"));
        // Ticking food and tourism stores both as true, leaves cars false and turns the switch on.
        assertEquals("true true false", pref(host, "invitation_food") + " " + pref(host, "invitation_tourism") + " " + pref(host, "invitation_cars"));
        alarms(host).getNextScheduledAlarm(); // the first start's alarm
        host.step("click:Notifications");
        // Reopening the screen restores the ticks from preferences.
        assertTrue(((CheckBox) host.find("invitation_food")).isChecked());
        assertFalse(((CheckBox) host.find("invitation_cars")).isChecked());
        // The switch row's first child is clicked, and turning it off hides the category
        // checkboxes.
        host.click(((ViewGroup) host.find("invitation_for_switch")).getChildAt(0));
        assertFalse(host.top().findViewById(R.id.invitation_notification_checkboxes).isShown());
        host.step("click:invitation_next_button");
        assertEquals(false, pref(host, "invitation_switch"));
        assertNotNull("Next sets the alarm", alarms(host).peekNextScheduledAlarm());
        host.step("alarm");
        // With the switch off, the alarm asks for no offers.
        assertTrue(offerRequests(host).isEmpty());
    }

    @Test
    public void theServiceStoresTheOffersOfTheChosenCategoriesOnceAndNotifiesOfNewOnes() throws Exception {
        AppHost host = offersFor("Food and drinks");
        host.step("alarm");
        // The query carries the language, app id 1012, a launch counter of 1 from this first
        // alarm, version 2 and userStatus=all, with no tourist dates.
        assertEquals("[action=invitation&lang=en&appId=1012&launchCounter=1&version=2&userStatus=all]", offerRequests(host).toString());
        // Only the food offers c-101 and c-103 are stored, neither as a favourite, in rows'
        // "column|column;next row" form.
        assertEquals("c-101|0;c-103|0", FavoritesTest.rows(host, false, "select coupon_id, is_favorite from coupons order by coupon_id"));
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = nm.getActiveNotifications()[0].getNotification();
        // The notification uses the fixed id 46411, and its title counts the two new offers.
        assertEquals(46411, nm.getActiveNotifications()[0].getId());
        assertEquals("New offers (2)", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(" Food and drinks", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // With the notification cleared, a second alarm that gets the same offers must add no
        // duplicate rows and post nothing.
        nm.cancelAll();
        host.step("alarm");
        assertEquals("no new offers, no notification", 0, nm.getActiveNotifications().length);
        assertEquals(2, FavoritesTest.rows(host, false, "select coupon_id from coupons").split(";").length);
    }

    /** The offers are stored by the time the service is done, after which the phone may end the process. */
    @Test
    public void theOffersAreStoredBeforeTheServiceEnds() throws Exception {
        AppHost host = offersFor("Food and drinks");
        // The service runs directly through create, handleIntent and destroy, so the rows must be
        // in the table once destroy returns.
        Robolectric.buildIntentService(InvitationService.class, new Intent()).create().handleIntent().destroy();
        assertEquals("c-101|0;c-103|0", FavoritesTest.rows(host, false, "select coupon_id, is_favorite from coupons order by coupon_id"));
    }

    @Test
    public void theNotificationOpensTheOffersWhereAStarKeepsAFavouriteShownOnTheMap() throws Exception {
        AppHost host = offersFor("Food and drinks");
        host.step("alarm");
        host.step("notification");
        assertEquals("InvitationMapActivity", host.stackNames().get(0));
        // Each entry of texts() is a view's class, its #id and its text.
        assertTrue(host.texts().contains("AppCompatTextView #invitation_item_name Café am Brunnen"));
        assertTrue(host.texts().contains("AppCompatTextView #invitation_item_code Promo code: ANKER10"));
        String first = ((TextView) host.find("invitation_item_name")).getText().toString();
        // The star on the first item marks that offer as the favourite in the table.
        host.step("click:invitation_item_favorite");
        assertEquals(first, FavoritesTest.rows(host, false, "select name from coupons where is_favorite=1"));

        host.step("menu:coupons_favorite");
        assertEquals("InvitationMapActivity", host.stackNames().get(0));
        assertTrue(host.texts().contains("AppCompatTextView Favorites"));
        // Counting the splits on the item name's id gives the number of listed offers: exactly
        // one, the favourite.
        assertEquals(1, host.texts().toString().split("#invitation_item_name").length - 1);
        host.step("click:super_map_switcher_online");
        // The map screen keeps the favourites as field maps in a SparseArray.
        SparseArray<HashMap<String, String>> favourites = ((InvitationMapActivity) host.top()).data;
        assertEquals(1, favourites.size());
        // Tapping the favourite's place opens its card, titled with the offer's name.
        EasyMapTest.tapPlace(host, favourites.valueAt(0));
        assertTrue(host.texts().contains("AppCompatTextView #map_list_title " + first));
        host.step("back");
        host.step("menu:coupons_settings");
        assertEquals("NotificationSettingsActivity", host.stackNames().get(0));
    }

    @Test
    public void theTrimmingKeepsThirtyOffersAndTheFavourites() throws Exception {
        AppHost host = offersFor("Food and drinks");
        // Old rows go straight into the table before the alarm, so the service has to trim offers
        // it did not store.
        CouponTable coupons = new CouponTable(host.top());
        coupons.createTable();
        // i runs from 0 to 30, making 31 rows: old-0 is a favourite, and old-1 to old-30 are not;
        // each add date equals its i.
        for (int i = 0; i <= 30; i++) {
            ContentValues old = new ContentValues();
            // Every other column gets a filler "1".
            for (String column : new String[] {"text", "server_id", "pic_url", "phone", "name", "latitude", "longitude", "map_id"}) {
                old.put(column, "1");
            }
            old.put("coupon_id", "old-" + i);
            old.put("is_favorite", i == 0);
            old.put("coupon_add_date", i);
            coupons.insert(old);
        }
        coupons.closeDatabase();
        host.step("alarm");
        assertEquals("old-0", FavoritesTest.rows(host, false, "select coupon_id from coupons where is_favorite=1"));
        // The alarm adds the two food offers, making 32 non-favourites. Trimming to 30 drops old-1
        // and old-2, the oldest by add date, so old-3 comes first. The favourite old-0 stays,
        // though it is the oldest.
        assertEquals("old-3", FavoritesTest.rows(host, false, "select coupon_id from coupons where is_favorite=0 order by coupon_add_date limit 1"));
        assertEquals("30", FavoritesTest.rows(host, false, "select count(*) from coupons where is_favorite=0"));
    }

    @Test
    public void aTouristsStartDateAfterTheEndDateIsRefused() throws Exception {
        AppHost host = MainMenuTest.mainMenu(AppHost.start(true).launch());
        host.step("click:Tourist or resident?");
        // Choosing tourist opens the date screen.
        host.step("click:I'm a tourist");
        host.step("click:tourist_with_date_end_date");
        host.step("click:OK"); // a month from today
        host.step("click:tourist_with_date_start_date");
        host.step("click:Next month");
        // Two months ahead, the tapped day lies after the end date, which is a month away.
        host.step("click:Next month");
        host.step("tap:calendar");
        host.step("click:OK");
        host.step("click:tourist_with_date_next");
        assertTrue(host.texts().contains("AppCompatTextView #message Invalid date!"));
        host.step("click:OK");
        // After the refusal the date screen stays, ready for other dates.
        assertEquals("TouristWithDateActivity", host.stackNames().get(0));
        assertEquals(1, pref(host, "user_status_tourist_or_not")); // a tourist still without dates
    }

    @Test
    public void theMainMenusTouristRowLeadsToTheDatesThatReachTheOffersService() throws Exception {
        AppHost host = MainMenuTest.mainMenu(AppHost.start(true).launch());
        host.step("click:Tourist or resident?");
        host.step("click:I'm a tourist"); // the tourist's categories (events, travels, tourism, food), status 1, the reminder
        assertEquals("1 true true false", pref(host, "user_status_tourist_or_not") + " " + pref(host, "invitation_switch")
                + " " + pref(host, "invitation_tourism") + " " + pref(host, "invitation_cars"));
        host.step("click:tourist_with_date_start_date");
        host.step("click:OK"); // today
        host.step("click:tourist_with_date_end_date");
        host.step("click:OK"); // a month from today
        host.step("click:tourist_with_date_next");
        assertEquals("MainActivity", host.stackNames().get(0));
        // Accepted dates set the status to 4, where the refused case kept 1.
        assertEquals(4, pref(host, "user_status_tourist_or_not"));
        host.step("alarm");
        // The query ends with userStatus=tourist and the dates exactly as stored, so the service
        // reads them from preferences.
        assertTrue(offerRequests(host).get(0).endsWith("&userStatus=tourist&startDate=" + pref(host, "tourist_with_date_start_date")
                + "&endDate=" + pref(host, "tourist_with_date_end_date")));
        // The tourist's query brings c-101 and c-102, where the food-only user got c-101 and
        // c-103.
        assertEquals("c-101;c-102", FavoritesTest.rows(host, false, "select coupon_id from coupons order by coupon_id"));
    }
}
