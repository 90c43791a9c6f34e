/*
 * Base activity for the app's sub-screens: it installs a shared navigation-drawer layout and sets
 * the action bar title. On every creation it also updates persisted counters that decide when to
 * ask for a store rating and when to request an interstitial ad. Subclasses must implement setTag
 * and setActionBarTitle. setTag runs before the layout is set, and setActionBarTitle runs only
 * when the launching intent carries no "title" extra. Drawer clicks either start an in-app
 * activity or open a store listing. User actions are reported to Flurry through sendEvent, inside
 * a session opened in onStart and closed in onStop.
 */
package com.beldario.appid1012.helper;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.beldario.appid1012.AboutActivity;
import com.beldario.appid1012.R;
import com.beldario.appid1012.billing.BillingActivity;
import com.beldario.appid1012.binder_module.NewBindActivity;
import com.beldario.appid1012.display.TitleColorStore;
import com.beldario.appid1012.map_module.easymap.EasyMapActivity;
import com.beldario.appid1012.preferences.SettingsActivity;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class SubActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, SubInterface {

    final String LOG_TAG = "SubActivity";
    /**
     * Mirrors the persisted sub_activity_counter, which every SubActivity creation in the app
     * increments.
     */
    private int activityCounter = 0;
    private String tempAdmobNumber = "YOUR_ADMOB_UNIT_ID_TEMP";
    private String admobNumberForSingleGuide = "YOUR_ADMOB_UNIT_ID_SINGLE_GUIDE";
    public MyPreferencesManager myPreferencesManager;
    /**
     * Cycles through 1 to 5 via the ads_counter preference; an ad is requested only on the
     * creation that reads 5.
     */
    private int adsCounter;
    /**
     * 0 until the user accepts the rating dialog, then 1 permanently; cancelling leaves it at 0.
     */
    int isNeedAskRateApp;
    public DrawerLayout mDrawer;
    public String TAG = "";
    /**
     * Assigned only on a creation where an ad is requested; displayInterstitial needs it set,
     * which holds when it is called from the ad listener.
     */
    private InterstitialAd interstitial;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myPreferencesManager = new MyPreferencesManager(this);
        // Subclass hook, called before setContentView and before any preference-driven logic
        // below.
        setTag();

        setContentView(R.layout.drawer_n_activity);
        // Kept in a field because onNavigationItemSelected closes the drawer through it after
        // every click.
        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);

        confDrawerMenu(navigationView);

        navigationView.setNavigationItemSelectedListener(this);

        // These values are read up front for the ad decision below, where is_show_ads must be "1"
        // and offline_map_access must be 0.
        String is_show_ads = myPreferencesManager.loadStringPreferences("is_show_ads");
        String admob_number = myPreferencesManager.loadStringPreferences("admob_number");
        int offline_map_access = myPreferencesManager.loadIntPreferences("offline_map_access");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {

                Intent intent = getIntent();
                String titleBar = intent.getStringExtra("title");

                // A "title" extra in the launching intent takes precedence over the subclass's
                // setActionBarTitle.
                if (titleBar != null) {
                    actionBar.setTitle(titleBar);
                } else {
                    setActionBarTitle();
                }
            }
        }


        activityCounter = myPreferencesManager.loadIntPreferences("sub_activity_counter");
        isNeedAskRateApp = myPreferencesManager.loadIntPreferences("is_need_ask_rate_app");

        activityCounter++;
        // Saved immediately after incrementing, so the count spans all sub-screens and app
        // launches.
        myPreferencesManager.saveIntPreferences("sub_activity_counter", activityCounter);
        // The prompt appears on every 7th creation (7, 14, 21, ...) until the user accepts it, and
        // only when the internet is available. Cancelling leaves isNeedAskRateApp at 0, so the
        // prompt returns seven creations later.
        if (isNeedAskRateApp == 0 && activityCounter % 7 == 0 && new Helper(this).isInternetAvailable()) {

            sendEvent("rate it", "show", "loads");

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.rate_the_app));
            builder.setPositiveButton(getString(R.string.default_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sendEvent("rate it", "ok click", "loads");
                    isNeedAskRateApp = 1;
                    // Acceptance is saved before the store is opened, so the prompt never returns
                    // even if no store app can handle the link.
                    myPreferencesManager.saveIntPreferences("is_need_ask_rate_app", isNeedAskRateApp);

                    String marketUri = "market://details?id=" + getApplicationContext().getPackageName();
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                    marketIntent.setData(Uri.parse(marketUri));
                    try{
                        startActivity(marketIntent);
                    }catch(ActivityNotFoundException e){
                        Toast.makeText(getApplicationContext(), "Sorry, you haven't Google Play!", Toast.LENGTH_LONG).show();
                    }
                }
            });
            builder.setNegativeButton(getString(R.string.default_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sendEvent("rate it", "cancel click", "loads");
                }
            });
            builder.show();
        }

        //вывод рекламы
        adsCounter = myPreferencesManager.loadIntPreferences("ads_counter");
        // A stored 0 on first run is treated as 1, which starts the cycle.
        if (adsCounter == 0) adsCounter = 1;

        // Trace: creations 1 to 4 read 1, 2, 3, 4 and save 2, 3, 4, 5. Creation 5 reads 5, may
        // request an ad, and saves 1. Ads are therefore considered on the 5th, 10th, 15th
        // creation, and so on.
        if (adsCounter == 5) {
            // Users with offline map access see no ad, but the counter is still reset to 1 below.
            if (is_show_ads.equals("1") && offline_map_access == 0) {

                Log.d(LOG_TAG, "Показ рекламы включен");

                interstitial = new InterstitialAd(this);
                interstitial.setAdUnitId(admob_number);
                AdRequest adRequest = new AdRequest.Builder().build();
                interstitial.loadAd(adRequest);

                // The ad is shown only from onAdLoaded, once loading has finished, never directly
                // after loadAd.
                interstitial.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        Settings settings = new Settings();
                        String appId = settings.getAppId(SubActivity.this);

                        // The failure label combines the app ID and the ad error code, for example
                        // "1012: 3".
                        sendEvent("errors", "ad main", appId + ": " + String.valueOf(errorCode));
                    }

                    @Override
                    public void onAdLoaded() {
                        displayInterstitial();
                    }
                });
            }
            adsCounter = 1;


        } else {
            if (adsCounter == 9) {
            }
            adsCounter++;
        }


        myPreferencesManager.saveIntPreferences("ads_counter", adsCounter);
    }


    public void displayInterstitial() {
        // Shows the ad only if loading completed; interstitial must already be assigned.
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }


    /**
     * Compares the device language with the stored start_default_language. For example, device
     * "ru" with start "en" shows only the en phrasebook, and device "en" with start "en" shows
     * neither. The city guides item is made visible in every case.
     */
    private void confDrawerMenu(NavigationView navigationView) {

        String start_default_language = myPreferencesManager.loadStringPreferences("start_default_language");
        String current_language = Locale.getDefault().getLanguage();

        //показывать en phrasebook, если текущий язык русский или немецкий, а стартовый - английский
        if((current_language.equals("ru") || current_language.equals("de")) && start_default_language.equals("en")) {
            navigationView.getMenu().findItem(R.id.nav_en_phrasebook).setVisible(true);
        }

        //показывать de phrasebook, если текущий язык русский или английский, а стартовый - немецкий
        if((current_language.equals("ru") || current_language.equals("en")) && start_default_language.equals("de")) {
            navigationView.getMenu().findItem(R.id.nav_de_phrasebook).setVisible(true);
        }


        navigationView.getMenu().findItem(R.id.nav_city_guides).setVisible(true);
    }

    public void loadLeftMenu() {
    }

    public abstract void setActionBarTitle();


    /**
     * Recolours the action bar from TitleColorStore on every resume, so a colour changed on
     * another screen is applied when the user comes back. The boolean action bar call that follows
     * is skipped for EasyMapActivity.
     */
    public void onResume(){
        super.onResume();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                TitleColorStore titleColorStore = new TitleColorStore(this);
                actionBar.setBackgroundDrawable(new ColorDrawable(titleColorStore.getTitleColor()));

                if(!(this instanceof EasyMapActivity)) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }


    public abstract void setTag();


    //action bar
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;
        switch (item.getItemId()) {

            // Home finishes this activity instead of starting a parent, returning to whichever
            // screen lies below it in the back stack.
            case android.R.id.home:
                Log.d(LOG_TAG, "home click");
                finish();
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }


    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        Log.d(LOG_TAG, "id = " + id);

        if (id == R.id.nav_about) {
            sendEvent("drawer", "about");
            Intent intent = new Intent(SubActivity.this, AboutActivity.class);
            startActivity(intent);

        } else if (id == R.id.nav_cheap_flights) {
            sendEvent("drawer", "flights");
            openAppInStore("com.example.flights");

        } else if (id == R.id.nav_offline_maps) {
            sendEvent("drawer", "offline maps");


            Intent intent = new Intent(SubActivity.this, NewBindActivity.class);
            startActivity(intent);


        } else if (id == R.id.nav_city_guides) {
            sendEvent("drawer", "city guides");
            openAppInStore("com.example.cityguides");

        } else if (id == R.id.nav_premium) {
            sendEvent("drawer", "premium");

            Intent intent = new Intent(SubActivity.this, BillingActivity.class);
            intent.putExtra("from", "drawer");
            startActivity(intent);

        } else if (id == R.id.nav_navigator) {
            sendEvent("drawer", "navigator");

            openAppInStore("com.sample.navigator");

        } else if (id == R.id.nav_trip_planner) {
            sendEvent("drawer", "trip planner");

            openAppInStore("com.example.tripplanner");

        } else if (id == R.id.nav_en_phrasebook) {
            sendEvent("drawer", "en phrasebook");

            openAppInStore("com.sample.phrasebook");

        } else if (id == R.id.nav_de_phrasebook) {
            sendEvent("drawer", "de phrasebook");

            openAppInStore("com.sample.phrasebookde");

        } else if (id == R.id.nav_settings) {
            sendEvent("drawer", "settings");
            Intent intent = new Intent(SubActivity.this, SettingsActivity.class);
            startActivity(intent);

        }

        mDrawer.closeDrawer(GravityCompat.START);
        return true;
    }


    private void openAppInStore(String appId) {

        // Tries the store app through a market: URI and, if no activity handles it, opens the web
        // listing for the same package id instead.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId)));
        } catch (android.content.ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appId)));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this);

    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    //EVENTS
    public void sendEvent(final String category, final String action, String calledFrom) {
        if (calledFrom == null || calledFrom.isEmpty()) calledFrom = "load";

        final Map<String, String> params = new HashMap<String, String>();
        params.put(action, calledFrom);


        runOnUiThread(new Runnable() {

            public void run() {
                FlurryAgent.logEvent(category, params);
            }
        });
    }

    /**
     * Passing null selects the "load" default above.
     */
    public void sendEvent(final String category, final String action) {
        sendEvent(category, action, null);
    }



    private View getHeader() {

        final String top_banner_url = myPreferencesManager.loadStringPreferences("top_banner_url");
        final String banner_author = myPreferencesManager.loadStringPreferences("banner_author");

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View header = inflater.inflate(R.layout.drawer_header_for_offlinemaps, null, false);


        ImageView imageView = (ImageView) header.findViewById(R.id.drawer_header_for_offlinemaps_image);
        FrameLayout imageFrame = (FrameLayout) header.findViewById(R.id.drawer_header_for_image_frame);

        if (!top_banner_url.equals("")) {


            Picasso.with(this).load(top_banner_url).into(imageView);
        } else {
            imageFrame.setVisibility(View.GONE);
        }

        TextView author = (TextView) header.findViewById(R.id.drawer_header_for_offlinemaps_author);
        author.setText(banner_author);

        LinearLayout button = (LinearLayout) header.findViewById(R.id.drawer_header_for_offlinemaps_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new IntentChooser(SubActivity.this, "link_to_single_guide", "com.example.cityguides", "");
            }
        });

        FrameLayout separator = (FrameLayout) header.findViewById(R.id.drawer_header_for_offlinemaps_separator);

        button.setVisibility(View.VISIBLE);
        separator.setVisibility(View.VISIBLE);

        return header;
    }
}
