/*
 * Tests first and later launches. It covers what the first start fetches and installs from the
 * local server or the bundled assets, and how the update variant of the main json leads to a
 * database download that keeps favourites and falls back when it fails. It also checks that the
 * reminder alarm is set. The mainjson system property selects that variant and is cleared after
 * every test. openCatalogue and favoriteInMainDb read through whatever activity is on top.
 */
package com.beldario.appid1012.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.beldario.appid1012.database.MarkersTable;
import com.beldario.appid1012.host.AppHost;
import com.beldario.appid1012.host.LocalServer;
import com.beldario.appid1012.notifications.AlarmHelper;
import com.beldario.appid1012.notifications.AlarmReceiver;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    @After
    public void serverAnswersTheFirstMainJson() {
        // Cleared so that a test which sets the property does not change the next test's first
        // start.
        System.clearProperty("mainjson");
    }

    private static Object pref(AppHost host, String key) {
        return PreferenceManager.getDefaultSharedPreferences(host.app).getAll().get(key);
    }

    /** Opens the catalogue one tap away on the map screen and the places of one map. */
    private static void openCatalogue(AppHost host, String map) {
        if (host.stackNames().get(0).equals("PopUpActivity")) {
            host.step("click:pop_up_close");
        }
        host.step("click:List");
        host.step("click:" + map);
    }

    private static String favoriteInMainDb(AppHost host, String serverId) {
        MarkersTable markers = new MarkersTable(host.top(), "main1012.sqlite");
        // Reads the favorite flag of the first row with that server id in main1012.sqlite. If no
        // row matches, get(0) is null and the chained get throws.
        String favorite = markers.select(new String[] {"favorite"}, "server_id=?", new String[] {serverId}).get(0).get("favorite");
        markers.closeDatabase();
        return favorite;
    }

    @Test
    public void firstStartInstallsFromTheServerAndTheAssetsAndShowsTheCatalogue() throws Exception {
        AppHost host = AppHost.start(true).launch();
        // The first start requests the main menu for app id 1012 in English.
        assertTrue(host.server.requests.toString(), host.server.requests.toString().contains("api.portal.example/api.php?action=getMainMenuV2&lang=en&appId=1012"));
        // The installed relations.json must have the same text as the stub file.
        assertEquals(FileUtils.readFileToString(new File("stubs/data/relations.json")),
                FileUtils.readFileToString(new File(host.app.getFilesDir(), "relations.json")));
        assertTrue(new File(host.app.getFilesDir(), "acmemaps/data/main_json_1012").isFile());
        // The offline map archive is unpacked into the -gh folder, and the zip is removed.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "mobotex/offlineMap1012-gh/offlineMap1012.map").isFile());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "mobotex/offlineMap1012.zip").exists());
        assertTrue(host.app.getDatabasePath("main.sqlite").isFile());
        // The map centre comes from the main json and is stored as a string.
        assertEquals("49.0190", pref(host, "latitude_center"));
        openCatalogue(host, "Sights");
        assertEquals(Arrays.asList("EasyMapActivity", "StartActivity"), host.stackNames());
        // The catalogue opens on the map activity itself, with offline_map as its trigger.
        assertEquals("offline_map", host.top().getIntent().getStringExtra("map_trigger"));
        assertTrue(host.texts().toString(), host.texts().contains("AppCompatTextView #contacts_listview_title Old Cathedral"));
    }

    @Test
    public void firstStartWithTheServerDownFallsBackToTheBundledMainJson() throws Exception {
        AppHost host = AppHost.start(false).launch();
        // With the server off, no request is made, yet the centre and ad unit are still read from
        // the bundled main json, which is also written to files.
        assertTrue(host.server.requests.isEmpty());
        assertEquals("49.0190", pref(host, "latitude_center"));
        assertEquals("ca-app-pub-0000000000000000/1000000001", pref(host, "admob_number"));
        assertTrue(new File(host.app.getFilesDir(), "acmemaps/data/main_json_1012").isFile());
        openCatalogue(host, "Museums");
        assertTrue(host.texts().toString(), host.texts().contains("AppCompatTextView #contacts_listview_title Clock Museum"));
    }

    @Test
    public void secondStartAfterAnInstalledDownloadGoesStraightToTheMap() throws Exception {
        System.setProperty("mainjson", "update");
        AppHost host = AppHost.start(true).launch();
        // With the update variant, the first start asks to download, and OK accepts.
        host.step("click:OK");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
        // Taking the first start's alarm off the schedule means the later null check sees only
        // what the relaunch sets.
        alarms.getNextScheduledAlarm();
        host.step("relaunch");
        assertEquals(Arrays.asList("EasyMapActivity"), host.stackNames());
        // The relaunch goes straight to EasyMapActivity, with is_need_start_activity set.
        assertTrue(host.top().getIntent().getBooleanExtra("is_need_start_activity", false));
        assertNull("the reminder is set on a first start only", alarms.peekNextScheduledAlarm());
    }

    @Test
    public void databaseUpdateInstallsTheDownloadAndKeepsTheFavourites() throws Exception {
        AppHost host = AppHost.start(true).launch();
        openCatalogue(host, "Sights");
        host.step("click:contacts_listview_favorite_button");
        // No database hash is stored before the update.
        assertNull(pref(host, "sqlite_hash_1012"));

        System.setProperty("mainjson", "update");
        host.step("relaunch");
        // The changed main json holds the relaunch on StartActivity with a download question.
        assertEquals(Arrays.asList("StartActivity"), host.stackNames());
        assertTrue(host.texts().contains("TextView #message Download the list of places?"));
        host.step("click:OK");
        JSONObject update = (JSONObject) new JSONParser().parse(FileUtils.readFileToString(new File("stubs/data/main_json_update.json")));
        // After OK, the hash from the update json is stored, the update flag reads 0, and the
        // downloaded file is gone from external storage.
        assertEquals(update.get("sqlite_hash"), pref(host, "sqlite_hash_1012"));
        assertEquals(0, pref(host, "is_db_need_update"));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "mobotex/main.sqlite").exists());
        assertEquals(Arrays.asList("EasyMapActivity"), host.stackNames());
        // The favourite set before the update is still 1 in the installed database.
        assertEquals("1", favoriteInMainDb(host, "5001"));
        openCatalogue(host, "Food & Drink");
        ListView places = (ListView) host.find("map_listView");
        // The new place is at the end of the list, so the last row is selected and settled into
        // view before the texts are read.
        places.setSelection(places.getCount() - 1);
        host.settle();
        assertTrue(host.texts().toString(), host.texts().contains("AppCompatTextView #contacts_listview_title Stadtgarten Beer Garden"));
    }

    @Test
    public void aFailedDownloadFallsBackToTheBundledDatabase() throws Exception {
        System.setProperty("mainjson", "update");
        AppHost host = AppHost.start(true);
        // Turning autoDownload off lets the test make the database file fail before the download
        // starts.
        host.autoDownload = false;
        host.launch();
        host.step("click:OK");
        StartActivity start = (StartActivity) host.top();
        // Every request for the database file gets status 500 with an empty body.
        host.server.route("api.portal.example/files/main.sqlite", request -> new LocalServer.Response(500, "text/plain", new byte[0]));
        host.step("download");
        // The test waits at most 3 seconds for the progress-polling thread, which must have ended
        // on its own.
        start.progressThread.join(3000);
        assertFalse("the failed download's progress is no longer polled", start.progressThread.isAlive());
        // No hash is stored, and the catalogue shows only the bundled places.
        assertNull(pref(host, "sqlite_hash_1012"));
        openCatalogue(host, "Food & Drink");
        assertFalse(host.texts().toString().contains("Stadtgarten Beer Garden"));
        assertTrue(host.texts().contains("AppCompatTextView #contacts_listview_title Lindenhof Bakery"));
    }

    @Test
    public void anOfflineMapWithoutVectorFieldsStillLeadsToTheMap() throws Exception {
        JSONObject mainJson = (JSONObject) new JSONParser().parse(FileUtils.readFileToString(new File("stubs/data/main_json.json")));
        ((JSONObject) mainJson.get("offlineMap")).keySet().removeIf(key -> key.toString().startsWith("vector_"));
        AppHost host = AppHost.start(true);
        // The main json endpoint answers with the edited copy, and the launch must still reach the
        // places list.
        host.server.route("api.portal.example/api.php", request -> LocalServer.Response.json(mainJson.toJSONString()));
        host.launch();
        openCatalogue(host, "Sights");
        assertTrue(host.texts().toString(), host.texts().contains("AppCompatTextView #contacts_listview_title Old Cathedral"));
    }

    @Test
    public void firstStartSetsTheReminderForTomorrowAfternoon() throws Exception {
        AppHost host = AppHost.start(true).launch();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The reminder is set to wake the device at a wall-clock time.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        // Compared by day of year, the alarm falls tomorrow at hour 16 in local time.
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
        assertEquals(16, at.get(Calendar.HOUR_OF_DAY));
        // The pending intent carries AlarmHelper's action and targets AlarmReceiver.
        assertEquals(AlarmHelper.ALARM_ACTION, shadowOf(alarm.operation).getSavedIntent().getAction());
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }
}
