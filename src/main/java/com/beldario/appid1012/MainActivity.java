/*
 * Runs the app's main menu screen inside the drawer layout provided by SubActivity. onCreate first
 * offers an update when the launching intent carries an update URL. It then inflates activity_main
 * into mDrawer and wires the drawer toggle. Next, setupBanner sizes and loads the banner, builds
 * the menu through MainMenuHelper and starts WeatherHelper. Finally it sets the title and may open
 * PopUpActivity. The lifecycle methods start periodic location updates on resume, stop them on
 * pause and disconnect the location client on stop.
 */
package com.beldario.appid1012;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.beldario.appid1012.helper.Helper;
import com.beldario.appid1012.helper.IntentChooser;
import com.beldario.appid1012.helper.Settings;
import com.beldario.appid1012.helper.SubActivity;
import com.beldario.appid1012.images.PicassoCache;
import com.beldario.appid1012.map_module.MyLocationManager;
import com.beldario.appid1012.start.PopUpActivity;
import com.beldario.appid1012.weather.WeatherHelper;

import java.util.logging.Logger;

/**
 * <p/>
 * The app's main menu.
 * Offers an update if one is available, and shows a pop up with information about offline maps.
 */
public class MainActivity extends SubActivity {
    /**
     * Static, so it survives recreation of this activity for the life of the process. Once the
     * offline-map popup has been started, it is not started again until the process restarts, even
     * if the activity is rebuilt.
     */
    public static boolean popupShown = false;
    /**
     * Held for the life of the screen, so onResume, onPause and onStop always reach it.
     */
    MyLocationManager locationManager;//location manager class
    /**
     * Created in setupBanner. showWeather depends on it, so weather responses are only handled
     * after setupBanner has run.
     */
    WeatherHelper weatherHelper;
    /**
     * Created in onCreate by setupDrawerToggle. onConfigurationChanged and onPostCreate use it
     * only on SDK 11 and above.
     */
    protected ActionBarDrawerToggle drawerToggle;


    Logger logger = Helper.getMyLog(MainActivity.class.getName()); // logger
    /**
     * Stays empty until setTag runs. setActionBarTitle and MainMenuHelper both read it, so both
     * depend on setTag having run first.
     */
    String appId = "";

    @Override
    public void setTag() {
        appId = new Settings().getAppId(this);
        TAG = "MainActivity" + appId;
    }

    /**
     * Initialize drawer toggle
     */
    private void setupDrawerToggle() {
        // Registering the toggle as the drawer listener lets opening and closing the drawer update
        // the toggle's state.
        drawerToggle = new ActionBarDrawerToggle(this, mDrawer, R.string.action_settings, R.string.action_settings);
        mDrawer.setDrawerListener(drawerToggle);

    }

    /**
     * Show pop up with information about offline maps loading, if needed
     */
    private void showOfflineMapPopUpIfNeeded() {
        boolean isDontShow = myPreferencesManager.loadBooleanPreferences(PopUpActivity.dontShowKey);
        boolean isOnline = new Helper(this).isInternetAvailable();
        int isOfflineAvailable = myPreferencesManager.loadIntPreferences("offline_map_access");
        // For example, a stored offline_map_access of 1, or an earlier popup in this process,
        // skips the popup. popupShown is set before startActivity, so a later call cannot start a
        // second one.
        if (!isDontShow && !popupShown && isOnline && isOfflineAvailable == 0) {
            popupShown = true;
            Intent intent = new Intent(MainActivity.this, PopUpActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Set TextView with author of design and Banner.
     * Fill main menu items with values from DB - MainMenu, and start the weather.
     */
    @SuppressLint("NewApi")
    public void setupBanner() {
        //get views
        TextView bannerAuthor = (TextView) findViewById(R.id.main_banner_author);
        if (bannerAuthor != null) {
            bannerAuthor.setText(myPreferencesManager.loadStringPreferences("banner_author"));
        }

        Display display = getWindowManager().getDefaultDisplay();
        int width = 0;

        // On SDK 11 and above the width comes from getSize into a Point; below that it comes from
        // the older getWidth.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Point size = new Point();
            display.getSize(size);
            width = size.x;
        } else {
            // for Android below 3.0
            width = display.getWidth();
        }
        ImageView banner = (ImageView) findViewById(R.id.main_banner);
        // The banner is given a height of half the screen width, for example 540 px on a 1080 px
        // wide screen, which keeps it at a 2:1 ratio.
        banner.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, width / 2));

        String bannerUrl = myPreferencesManager.loadStringPreferences("top_banner_url");
        // With no stored banner URL nothing is loaded, and the ImageView keeps whatever its layout
        // gives it.
        if (!bannerUrl.equals("")) {
            PicassoCache.getPicassoInstance(this).load(bannerUrl).into(banner);
        }

        // The menu items are appended to a container inside activity_main, using appId for the
        // stored database hash key.
        MainMenuHelper menuHelper = new MainMenuHelper(this, myPreferencesManager, appId);
        menuHelper.buildMenu();

        //weather
        weatherHelper = new WeatherHelper(MainActivity.this, myPreferencesManager);
        weatherHelper.start();
    }

    /**
     * Hands a weather response to WeatherHelper.update. Any exception shows a "Weather error"
     * toast instead of crashing. That includes a null weatherHelper when this runs before
     * setupBanner.
     */
    public void showWeather(Object jsonResponse) {
        try {

            weatherHelper.update(jsonResponse);
        } catch (Exception e) {
            Toast.makeText(this, "Weather error", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The drawer toggle is forwarded configuration changes only on SDK 11 and above, matching
        // onPostCreate and onOptionsItemSelected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The location manager is created before any layout work, so the lifecycle callbacks below
        // can find it.
        locationManager = new MyLocationManager(this, "");

        // Both values come from the launching intent. The version defaults to 0 when the extra is
        // absent.
        final String updateUrl = getIntent().getStringExtra("update_url");
        final int version = getIntent().getIntExtra("account_version", 0);

        // The update dialog appears only for a non-null, non-empty URL. Cancel closes it without
        // saving the version.
        if (updateUrl != null && !updateUrl.equals("")) {
            new AlertDialog.Builder(MainActivity.this)
                    .setMessage(getString(R.string.start_have_update))
                    .setPositiveButton(getString(R.string.default_download), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            /*Update appVersion*/
                            myPreferencesManager.saveIntPreferences("account_version", version);

                            // The version has already been saved at this point, so it is kept even
                            // if no app can open the URL below.
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(updateUrl));
                            // If no activity handles the view intent, a toast is shown instead of
                            // a crash.
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(getApplicationContext(), "Sorry, you haven't Google Play!", Toast.LENGTH_LONG).show();
                            }

                        }
                    })
                    .setNegativeButton(getString(R.string.default_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //do nothing
                        }
                    }).show();
        }


        // activity_main is inflated without a parent and inserted at index 0 of mDrawer. It is
        // added before setupBanner, which looks up views inside it.
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.activity_main, null, false);
        mDrawer.addView(view, 0);

        // Initialize the drawer toggle
        setupDrawerToggle();
        /*Setup banner*/
        setupBanner();

        // The title key is the fixed prefix "region_bind_activity_name_" followed by appId.
        setActionBarTitle();

        //show pop up about offline maps (for online users)
        showOfflineMapPopUpIfNeeded();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds nothing of its own and returns what SubActivity builds.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void setActionBarTitle() {
        // getSupportActionBar may return null, so the title is only set when an action bar exists.
        String title = myPreferencesManager.loadStringPreferences("region_bind_activity_name_" + appId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // On SDK 11 and above the drawer toggle gets the first chance at the item. If it handles
        // the item, the switch below is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Activate the navigation drawer toggle
            if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
                return true;
            }
        }

        switch (item.getItemId()) {

            // The search action logs an analytics event, then lets IntentChooser open search with
            // empty url and title.
            case R.id.map_action_search:
                sendEvent("main", "action bar", "search");
                new IntentChooser(this, "search", "", "");
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        // Location updates stop when the screen leaves the foreground and restart in onResume.
        super.onPause();
        //stop periodic updates on location
        locationManager.stopPeriodicUpdates();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Syncs the toggle after state restore, so the drawer indicator matches the drawer's
            // actual open state.
            drawerToggle.syncState();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        //start periodic updates on location
        locationManager.startPeriodicUpdates();
    }

    @Override
    public void onStop() {
        super.onStop();
        //disconnect location client
        // onPause has already stopped the updates. Here the client itself is disconnected.
        locationManager.disconnectClient();

    }


}
