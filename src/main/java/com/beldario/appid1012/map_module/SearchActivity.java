/*
 * Hosts a three-tab search screen that swaps one of three search fragments (points of interest,
 * address, coordinates) into a single container. The string mapTrigger holds the active tab. Each
 * tab label's click listener changes it and calls replaceFragment, which restyles the tab strip
 * and swaps the fragment, so the two always change together. onCreate must build the views, the
 * fragment manager and the fragments before its final replaceFragment call, which shows the POI
 * tab first. When the launching intent set backToMainMenu, Back and Up go to MainActivity instead
 * of the previous screen, and onStop disconnects the location client.
 */
package com.beldario.appid1012.map_module;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldario.appid1012.MainActivity;
import com.beldario.appid1012.R;
import com.beldario.appid1012.display.TitleColorStore;
import com.beldario.appid1012.helper.Helper;
import com.beldario.appid1012.helper.MyPreferencesManager;
import com.beldario.appid1012.helper.Settings;
import com.beldario.appid1012.helper.SubActivity;
import com.beldario.appid1012.helper.TipTabActivity;

import java.util.logging.Logger;

public class SearchActivity extends SubActivity {

    final String LOG_TAG = "SearchActivity";
    FrameLayout searchFragmentContainer;
    public AddressSearchFragment addressSearchFragment;
    SearchPoiFragment searchPoiFragment;
    SearchCoordinatesFragment searchCoordinatesFragment;
    FragmentManager fragmentManager;
    /**
     * Active tab key. replaceFragment only matches "POI", "address" and "coordinates"; with any
     * other value it clears the container and switches no fragment.
     */
    String mapTrigger = "POI";
    String masterType = "";
    /**
     * Set from the "backToMainMenu" intent extra, default false; it decides whether Back and Up
     * jump to MainActivity.
     */
    boolean isBackToMainMenu;
    Logger log = Helper.getMyLog(SearchActivity.class.getName());
    MyPreferencesManager myPreferencesManager;
    MyLocationManager myLocationManager;
    TextView showPOI;
    TextView showAddress;
    TextView showCoordinate;
    /**
     * Theme color from TitleColorStore, used as the background of every tab label and of the
     * unselected tab containers.
     */
    int titleColor;
    LinearLayout poiContainer;
    LinearLayout addressContainer;
    LinearLayout coordinatesContainer;
    String mainDbFileName = "";

    /**
     * Marks the POI tab as selected: its container turns white and its label gets fully opaque
     * white text. The other two tabs take titleColor and white text at alpha 0x99 (153 of 255,
     * about 60% opacity). The two methods below do the same for their own tab, so exactly one tab
     * looks selected.
     */
    private void allocatePoiButton() {
        poiContainer.setBackgroundColor(Color.WHITE);
        addressContainer.setBackgroundColor(titleColor);
        coordinatesContainer.setBackgroundColor(titleColor);
        showPOI.setTextColor(Color.argb(255, 255, 255, 255));
        showAddress.setTextColor(Color.argb(0X99, 255, 255, 255));
        showCoordinate.setTextColor(Color.argb(0X99, 255, 255, 255));
    }

    private void allocateAddressButton() {
        poiContainer.setBackgroundColor(titleColor);
        addressContainer.setBackgroundColor(Color.WHITE);
        coordinatesContainer.setBackgroundColor(titleColor);
        showPOI.setTextColor(Color.argb(0X99, 255, 255, 255));
        showAddress.setTextColor(Color.argb(255, 255, 255, 255));
        showCoordinate.setTextColor(Color.argb(0X99, 255, 255, 255));
    }

    private void allocateCoordinateButton() {
        poiContainer.setBackgroundColor(titleColor);
        addressContainer.setBackgroundColor(titleColor);
        coordinatesContainer.setBackgroundColor(Color.WHITE);
        showPOI.setTextColor(Color.argb(0X99, 255, 255, 255));
        showAddress.setTextColor(Color.argb(0X99, 255, 255, 255));
        showCoordinate.setTextColor(Color.argb(255, 255, 255, 255));
    }

    /**
     * Opens TipTabActivity with tip_key 1 only while the stored "tip_tab_key_search" preference is
     * 0; this method never writes that preference itself.
     */
    private void showTip() {
        if (myPreferencesManager.loadIntPreferences("tip_tab_key_search") == 0) {
            Intent i = new Intent(this, TipTabActivity.class);
            i.putExtra("tip_key", TipTabActivity.SEARCH);
            startActivity(i);
        }
    }

    /**
     * Hides the soft keyboard for the window of the focused view; the service, the focus or the
     * token may be null, and any null just skips the hide.
     */
    protected void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            View v = getCurrentFocus();

            if (v != null) {
                IBinder binder = v.getWindowToken();

                if (binder != null) {
                    imm.hideSoftInputFromWindow(binder, 0);
                }
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.info("SearchActivity start");
        setContentView(R.layout.search);
        // The database file name and the location manager are set up before the views;
        // myLocationManager must exist here for onStop to disconnect it.
        Settings settings = new Settings();
        mainDbFileName = settings.getDbFileName(this, LOG_TAG);
        myLocationManager = new MyLocationManager(this, LOG_TAG);
        searchFragmentContainer = (FrameLayout) findViewById(R.id.search_fragment_container);
        fragmentManager = getSupportFragmentManager();
        myPreferencesManager = new MyPreferencesManager(this);
        // showTip needs myPreferencesManager, which is assigned on the line above.
        showTip();
        // On a new activity instance these fields are null, so the three fragments are created
        // here once and reused by every tab switch.
        if (searchPoiFragment == null) {
            searchPoiFragment = new SearchPoiFragment();
        }
        if (addressSearchFragment == null) {
            addressSearchFragment = new AddressSearchFragment();
        }
        if (searchCoordinatesFragment == null) {
            searchCoordinatesFragment = new SearchCoordinatesFragment();
        }

        TitleColorStore titleColorStore = new TitleColorStore(this);
        titleColor = titleColorStore.getTitleColor();

        poiContainer = (LinearLayout)findViewById(R.id.search_switch_to_POI_container);
        addressContainer = (LinearLayout)findViewById(R.id.search_switch_to_address_container);
        coordinatesContainer = (LinearLayout)findViewById(R.id.search_switch_to_coordinates_container);

        // Each label gets titleColor and upper-cased text. Its listener acts only when its tab is
        // not already active, so tapping the current tab does not swap the same fragment in again.
        showPOI = (TextView) findViewById(R.id.search_switch_to_POI);
        showPOI.setBackgroundColor(titleColor);
        showPOI.setText(showPOI.getText().toString().toUpperCase());
        showPOI.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(LOG_TAG, "showList= " + mapTrigger);
                if (!mapTrigger.equals("POI")) {

                    mapTrigger = "POI";
                    replaceFragment();

                }

            }
        });

        showAddress = (TextView) findViewById(R.id.search_switch_to_address);
        showAddress.setBackgroundColor(titleColor);
        showAddress.setText(showAddress.getText().toString().toUpperCase());
        showAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!mapTrigger.equals("address")) {

                    mapTrigger = "address";
                    replaceFragment();

                }

            }
        });

        showCoordinate = (TextView) findViewById(R.id.search_switch_to_coordinates);
        showCoordinate.setBackgroundColor(titleColor);
        showCoordinate.setText(showCoordinate.getText().toString().toUpperCase());
        showCoordinate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!mapTrigger.equals("coordinates")) {

                    mapTrigger = "coordinates";
                    replaceFragment();

                }

            }
        });

        // masterType is null when the launching intent has no "master_type" extra, because
        // getStringExtra supplies no default.
        masterType = getIntent().getStringExtra("master_type");
        isBackToMainMenu = getIntent().getBooleanExtra("backToMainMenu", false);


        // Runs last because it uses the containers, labels and fragmentManager assigned above;
        // mapTrigger is still "POI", so the first screen is the POI search.
        replaceFragment();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first event of a held Back key counts, so one press starts MainActivity once.
        // FLAG_ACTIVITY_CLEAR_TOP reuses a MainActivity already in the task and removes the
        // activities above it, and returning true stops the default Back handling. Without
        // backToMainMenu, the superclass handles Back.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            if (isBackToMainMenu) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void setActionBarTitle() {
        if (getIntent().getStringExtra("title") == null) {
            android.support.v7.app.ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(getString(R.string.default_search));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // With backToMainMenu unset, the home case has no break and falls through to the
            // default, so the superclass handles Up.
            case android.R.id.home:
                if (isBackToMainMenu) {
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    return true;
                }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void setTag() {
        TAG = TAG;
    }

    @Override
    public void onStop() {
        super.onStop();
        // The location client is disconnected every time the screen stops; the null check covers a
        // manager that was never created.
        if (myLocationManager != null) {
            myLocationManager.disconnectClient();
        }
    }

    /**
     * Clears the container's views, restyles the tab strip for mapTrigger and passes the container
     * id and the matching fragment to fragmentManager through the beginTransaction() and replace() chain. It is public,
     * and callers must set mapTrigger before calling it.
     */
    public void replaceFragment() {
        Log.d(LOG_TAG, "replaceFragment");
        searchFragmentContainer.removeAllViewsInLayout();

        if (mapTrigger.equals("POI")) {
            allocatePoiButton();
            fragmentManager.beginTransaction()
                    .replace(R.id.search_fragment_container, searchPoiFragment).commitAllowingStateLoss();
        } else if (mapTrigger.equals("address")) {
            allocateAddressButton();
            fragmentManager.beginTransaction()
                    .replace(R.id.search_fragment_container, addressSearchFragment).commitAllowingStateLoss();
        } else if (mapTrigger.equals("coordinates")) {
            allocateCoordinateButton();
            fragmentManager.beginTransaction()
                    .replace(R.id.search_fragment_container, searchCoordinatesFragment).commitAllowingStateLoss();
        }
    }
}
