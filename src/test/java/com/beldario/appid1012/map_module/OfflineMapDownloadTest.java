/*
 * Each test starts the app with autoDownload off, closes the pop-up and checks that the offline
 * map file under external storage exists before any step. The tests delete that map from the
 * directions screen or from the settings, then call downloadAfterACancel, which starts a download
 * over mobile data, cancels it, checks that DownloadManager holds no request, and downloads again
 * until the map is unzipped and its archive removed. One test stops the local server before the
 * download step to check that the map screen stops polling for progress after a failure.
 */
package com.beldario.appid1012.map_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.beldario.appid1012.R;
import com.beldario.appid1012.host.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class OfflineMapDownloadTest {

    /**
     * Shared by launch and every test; set again before each test.
     */
    AppHost host;
    /**
     * The unpacked map, whose folder the delete buttons remove.
     */
    File map;
    /**
     * The archive the download saves, which must be gone after unzipping.
     */
    File zip;

    @Before
    public void launch() throws Exception {
        host = AppHost.start(true);
        // Set before launch so it holds from the first screen; the tests then finish each download
        // themselves with the "download" step.
        host.autoDownload = false;
        host.launch();
        DirectionsTest.closePopUp(host);
        map = new File(Environment.getExternalStorageDirectory(), "mobotex/offlineMap1012-gh/offlineMap1012.map");
        zip = new File(Environment.getExternalStorageDirectory(), "mobotex/offlineMap1012.zip");
        // The map is present at the start, so a later missing folder can only come from the delete
        // steps.
        assertTrue(map.exists());
    }

    String text(String id) {
        return ((TextView) host.find(id)).getText().toString();
    }

    /** Download (over mobile data), cancel, download again; the archive is unzipped and deleted. */
    void downloadAfterACancel(String button) {
        // The first click asks for confirmation because the download would go over mobile data; OK
        // starts it.
        host.step("click:" + button);
        host.step("click:OK");
        assertEquals("Cancel (0%)", text(button));
        host.step("click:" + button);
        assertEquals("Download", text(button));
        // After the cancel the shadowed DownloadManager counts no request, so the cancel removed
        // the queued one.
        assertEquals(0, shadowOf((DownloadManager) host.app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
        host.step("click:" + button);
        host.step("click:OK");
        // The download finishes here; then the map must exist and the archive must be deleted.
        host.step("download");
        assertTrue(map.exists());
        assertFalse(zip.exists());
    }

    /** Deleted on the directions screen, the map downloads again from the map screen; a cancel comes first. */
    @Test
    public void mapScreenDownloadsTheMapAndUnzipsIt() {
        host.step("click:Directions");
        host.step("click:get_directions_drawer_toolbar_download");
        // Cancel in the delete dialog leaves the map in place.
        host.step("click:Cancel");
        assertTrue(map.exists());
        host.step("click:get_directions_drawer_toolbar_download");
        host.step("click:OK");
        // OK deletes the map's whole folder, not just the file.
        assertFalse(map.getParentFile().exists());
        assertEquals("Download", text("get_directions_drawer_toolbar_download"));
        assertEquals(View.GONE, host.top().findViewById(R.id.get_directions_drawer_have_map).getVisibility());
        host.step("back");

        // With no map, the map screen shows the vector download toolbar.
        assertTrue(host.find("map_osm_fragment_vector_download_toolbar").isShown());
        downloadAfterACancel("map_osm_fragment_vector_download");
        MapOsmForgeFragment fragment = ((SuperMapActivity) host.top()).mapOsmForgeFragment;
        // Once the map is back, the map view is shown and the download toolbar is hidden.
        assertEquals(View.VISIBLE, fragment.mapView.getVisibility());
        assertFalse(host.top().findViewById(R.id.map_osm_fragment_vector_download_toolbar).isShown());
    }

    /** A download that fails (the server is gone) ends the map screen's progress polling. */
    @Test
    public void aFailedDownloadEndsTheProgressPolling() throws Exception {
        host.step("click:Directions");
        host.step("click:get_directions_drawer_toolbar_download");
        host.step("click:OK");
        host.step("back");
        host.step("click:map_osm_fragment_vector_download");
        host.step("click:OK");
        // Stopping the server before the download step makes the started download fail.
        host.server.stop();
        host.step("download");
        // Waits long enough for the progress polling to notice the failure.
        host.step("wait:2500");
        SuperMapActivity screen = (SuperMapActivity) host.top();
        // Neither the fragment's progress manager nor the screen's download helper may still
        // report a download.
        assertFalse(screen.mapOsmForgeFragment.progressManager.downloading || screen.downloadHelper.downloading);
    }

    /** Settings: delete after confirming, download, cancel, download again; the map is back on reopening. */
    @Test
    public void settingsDeletesAndDownloadsTheMap() {
        host.step("drawer:start");
        host.step("click:Settings");
        host.step("click:settings_vector_button");
        host.step("click:OK");
        assertFalse(map.getParentFile().exists());
        assertEquals("Download", text("settings_vector_button"));

        downloadAfterACancel("settings_vector_button");
        host.step("back");
        host.step("drawer:start");
        host.step("click:Settings");
        // Reopened, the settings show Delete because the downloaded map exists again.
        assertEquals("Delete", text("settings_vector_button"));
    }
}
