/*
 * Tests the picture screen reached from the main menu. picture resets the image loader, launches
 * the app, taps the row, waits 1500 ms and returns the activity on top. One test lets the local
 * server answer and expects a bitmap, the title in the action bar, a request to the picture's path
 * and the progress views gone. The other routes a 404 to that path and expects no drawable and a
 * hidden progress bar.
 */
package com.beldario.appid1012.images;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.beldario.appid1012.MainMenuTest;
import com.beldario.appid1012.R;
import com.beldario.appid1012.host.AppHost;
import com.beldario.appid1012.host.LocalServer;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 3: the main menu's picture row opens the picture from the server in a zoomable view. */
@RunWith(RobolectricTestRunner.class)
public class ImageActivityTest {

    static ImageActivity picture(AppHost host) {
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy(); // as in a new process, the loader and its caches are not set up yet
        }
        MainMenuTest.mainMenu(host.launch());
        host.step("click:Old town from the tower");
        // The wait lets the download and its callback finish before the views are checked.
        host.step("wait:1500");
        return (ImageActivity) host.top();
    }

    @Test
    public void thePictureLoadsFromTheServer() throws Exception {
        AppHost host = AppHost.start(true);
        ImageActivity activity = picture(host);
        assertEquals("Old town from the tower", ((AppCompatActivity) activity).getSupportActionBar().getTitle().toString());
        ImageView image = (ImageView) activity.findViewById(R.id.image_image);
        // A width over zero means a decoded bitmap was set on the view.
        assertTrue(((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() > 0);
        assertTrue(host.server.requests.toString().contains("api.portal.example/images/places/5004-1.png"));
        assertEquals(View.GONE, activity.findViewById(R.id.image_progress_bar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.image_circle).getVisibility());
    }

    @Test
    public void aFailedPictureLeavesTheViewEmptyAndHidesTheProgress() throws Exception {
        AppHost host = AppHost.start(true);
        // Only the picture's path fails; the rest of the server answers as usual.
        host.server.route("api.portal.example/images/places/5004-1.png", request -> new LocalServer.Response(404, "text/plain", new byte[0]));
        ImageActivity activity = picture(host);
        assertNull(((ImageView) activity.findViewById(R.id.image_image)).getDrawable());
        assertEquals(View.GONE, activity.findViewById(R.id.image_progress_bar).getVisibility());
    }
}
