/*
 * Builds the directions screen inside SubActivity's drawer, ties the two travel-mode icons to
 * RoutingHelper, and keeps a download button for the offline vector map in step with the files on
 * external storage. onCreate builds the helpers and registers two receivers, which stay registered
 * until onDestroy. onResume rechecks the map files, restarts the progress display when no thread
 * is alive and starts location updates, which onPause stops again. Picked points and purchase
 * results come back through onActivityResult to RoutingHelper or BillingHelper.
 */
package com.beldario.appid1012.map_module;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldario.appid1012.R;
import com.beldario.appid1012.billing.BillingHelper;
import com.beldario.appid1012.billing.OfflineMapChecker;
import com.beldario.appid1012.display.TitleColorStore;
import com.beldario.appid1012.helper.DownloadHelper;
import com.beldario.appid1012.helper.SubActivity;
import com.beldario.appid1012.helper.UnzipReceiver;
import com.beldario.appid1012.menu.DownloadButton;

import java.io.File;

/**
 * The "get directions" screen on its own: the controls of EasyMapActivity's right drawer, with
 * RoutingHelper returning the chosen points and travel mode as the result (startLat, startLng,
 * endLat, endLng, startName, endName, routingType). Routing needs the offline vector map, so the
 * screen also offers its download as the settings screen does: MapForgeDownloadReceiver hands the
 * finished archive to UnZipService, whose broadcast brings UnzipReceiver back to checkVectorButton.
 */
public class RoutingActivity extends SubActivity {
    final String LOG_TAG = "RoutingActivity";
    public DownloadHelper downloadHelper;
    RoutingHelper routingHelper;
    MyLocationManager myLocationManager;
    BillingHelper billingHelper;
    ImageView carImage;
    ImageView footImage;
    DownloadButton downloadButton;
    ProgressBar progressBar;
    TextView percentText;
    View haveMapLayout;
    Thread showProgressThread;
    String mapFileName;
    MapForgeDownloadReceiver mapReceiver;
    UnzipReceiver unzipReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.get_directions_drawer, null, false);
        // Added at index 0 so the screen's content comes before the other children of mDrawer.
        mDrawer.addView(contentView, 0);

        // The tag passed here only labels this manager's log lines.
        myLocationManager = new MyLocationManager(this, LOG_TAG);
        billingHelper = new BillingHelper(this, false, "routing");
        downloadHelper = new DownloadHelper(this);
        // the same name the settings screen downloads the vector map under
        mapFileName = myPreferencesManager.loadStringPreferences("offline_map_name").replaceAll(".zip", "");

        carImage = (ImageView) findViewById(R.id.get_directions_drawer_car);
        footImage = (ImageView) findViewById(R.id.get_directions_drawer_walk);
        // RoutingHelper must exist before allocateMode(true) below, which writes its isByCar
        // field.
        routingHelper = new RoutingHelper(this, myPreferencesManager, myLocationManager, true,
                (Button) findViewById(R.id.get_directions_drawer_from),
                (Button) findViewById(R.id.get_directions_drawer_to),
                (Button) findViewById(R.id.get_directions_drawer_generate),
                billingHelper, new OfflineMapChecker());
        carImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                allocateMode(true);
            }
        });
        footImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                allocateMode(false);
            }
        });
        // Car is the starting mode.
        allocateMode(true);

        downloadButton = (DownloadButton) findViewById(R.id.get_directions_drawer_toolbar_download);
        downloadButton.setBackGround(new TitleColorStore(this).getTitleColor());
        progressBar = (ProgressBar) findViewById(R.id.get_directions_drawer_toolbar_progressbar);
        percentText = (TextView) findViewById(R.id.get_directions_drawer_toolbar_value);
        haveMapLayout = findViewById(R.id.get_directions_drawer_have_map);

        mapReceiver = new MapForgeDownloadReceiver(this, downloadHelper, mapFileName);
        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        // Both receivers are registered for the activity's whole life and unregistered in
        // onDestroy.
        registerReceiver(mapReceiver, filter);
        unzipReceiver = new UnzipReceiver();
        registerReceiver(unzipReceiver, new IntentFilter("com.beldario.routing.downloadfinished"));
    }

    /**
     * The chosen mode is fully opaque and the other dimmed, as in EasyMapActivity's drawer.
     */
    final void allocateMode(boolean isByCar) {
        // Alpha 255 is opaque and 130 about half; e.g. tapping the walk icon sets car to 130 and
        // walk to 255.
        carImage.setAlpha(isByCar ? 255 : 130);
        footImage.setAlpha(isByCar ? 130 : 255);
        routingHelper.isByCar = isByCar;
    }

    final File getVectorMapDir() {
        // The unpacked map lives in a folder named after the archive with "-gh" appended; e.g.
        // mapFileName "city" gives .../city-gh/, where checkVectorButton looks for city.map.
        return new File(Environment.getExternalStorageDirectory() + "/mobotex/" + mapFileName + "-gh/");
    }

    /**
     * SettingsActivity.startVectorDownload for this screen's button.
     */
    public void startVectorMapDownload() {
        // A missing or unreadable size is passed on as 0.
        float size = 0;
        try {
            size = Float.parseFloat(myPreferencesManager.loadStringPreferences("offline_map_file_size_v2"));
        } catch (NumberFormatException e) {
        }
        // The vector archive is the stored map URL with ".zip" turned into "-v2.zip"; e.g.
        // .../city.zip becomes .../city-v2.zip.
        String mapUrl = myPreferencesManager.loadStringPreferences("offline_map_url").replace(".zip", "-v2.zip");
        downloadHelper.beginDownload(size, mapUrl, mapFileName + ".zip", DownloadHelper.VECTOR_MAP, true);
        // A progress thread is started for this download, and the button turns into a cancel
        // button at once.
        showProgressThread = downloadHelper.showProgress(progressBar, percentText, downloadButton, DownloadHelper.VECTOR_MAP);
        downloadButton.setType("cancel", 0);
    }

    /**
     * SettingsActivity.updateVectorState for this screen's button; the have-map block shows only
     * while the map is on the device.
     */
    public void checkVectorButton() {
        // An empty map name counts as no map, so an unset preference never makes a stray ".map"
        // file count as present.
        boolean haveMap = !mapFileName.equals("") && new File(getVectorMapDir(), mapFileName + ".map").exists();
        if (haveMap) {
            downloadButton.setType("delete", 0);
            progressBar.setProgress(100);
        } else {
            downloadButton.setType("startDownload", 0);
            progressBar.setProgress(0);
        }
        haveMapLayout.setVisibility(haveMap ? View.VISIBLE : View.GONE);
        // The click action is bound again on each check with the current map folder, so the button
        // acts on the state set above.
        downloadButton.setClickAction(this, this, getVectorMapDir(), true);
    }

    @Override
    public void onResume() {
        super.onResume();
        checkVectorButton();
        // A new progress thread starts only when none was started or the last one has finished, so
        // resuming does not stack threads.
        if (showProgressThread == null || !showProgressThread.isAlive()) {
            showProgressThread = downloadHelper.showProgress(progressBar, percentText, downloadButton, DownloadHelper.VECTOR_MAP);
        }
        // Location updates run only while the screen is in the foreground, and onPause stops them.
        myLocationManager.startPeriodicUpdates();
    }

    @Override
    public void onPause() {
        super.onPause();
        myLocationManager.stopPeriodicUpdates();
    }

    @Override
    public void onStop() {
        super.onStop();
        // onPause has already removed the same listener, so this second removal changes nothing.
        myLocationManager.disconnectClient();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering here matches the registration in onCreate, so neither receiver outlives
        // the activity.
        unregisterReceiver(mapReceiver);
        unregisterReceiver(unzipReceiver);
        // The billing service is unbound only when it was bound.
        if (billingHelper.billingService != null) {
            billingHelper.unbindBillingService();
        }
    }

    /**
     * 464 and 741 are the start and end points picked in SearchActivity or FavoriteListActivity;
     * 1001 is the purchase started from RoutingHelper's buy prompt.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1001) {
            billingHelper.handlePurchaseResult(resultCode, data);
        } else if (requestCode == 464 && resultCode == RESULT_OK) {
            // A result without coordinates gives 0, 0.
            routingHelper.setStartCoordinates(data.getDoubleExtra("latitude", 0), data.getDoubleExtra("longitude", 0));
            routingHelper.setStartName(data.getStringExtra("name"));
        } else if (requestCode == 741 && resultCode == RESULT_OK) {
            routingHelper.setEndCoordinates(data.getDoubleExtra("latitude", 0), data.getDoubleExtra("longitude", 0));
            routingHelper.setEndName(data.getStringExtra("name"));
        }
    }

    @Override
    public void setActionBarTitle() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.routing_title));
        }
    }

    @Override
    public void setTag() {
        // SubActivity's TAG is set to this screen's name.
        TAG = LOG_TAG;
    }
}
