package com.beldario.appid1012.promo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.ads.AdView;
import com.beldario.appid1012.AdPlacement;
import com.beldario.appid1012.R;
import com.beldario.appid1012.helper.MyPreferencesManager;
import com.beldario.appid1012.start.AppItem;

import java.util.ArrayList;

/**
 * Decides whether ads are shown, sets up banners, and supplies and opens the pop-up's promo items.
 */
public class AdManager {

    /**
     * The rule of SubActivity.onCreate: ads only while is_show_ads is "1" and the offline map has
     * not been bought.
     */
    public boolean shouldShowAds(Context context, MyPreferencesManager preferences) {
        return preferences.loadStringPreferences("is_show_ads").equals("1")
                && preferences.loadIntPreferences("offline_map_access") == 0;
    }

    public boolean canShowAds(Context context, MyPreferencesManager preferences) {
        return shouldShowAds(context, preferences);
    }

    /**
     * Gives the banner the unit id the main JSON stored for guide banners. Returns false, leaving
     * the view unset, when no unit id is stored.
     */
    public boolean setupAdView(AdView adView, MyPreferencesManager preferences, AdPlacement placement) {
        String unitId = preferences.loadStringPreferences("admob_number_banner_guide");
        if (unitId.equals("")) {
            return false;
        }
        adView.setAdUnitId(unitId);
        return true;
    }

    /**
     * The pop-up's items when the main JSON gave none: the apps the drawer links to, each opened
     * in the store (type 0).
     */
    public ArrayList<AppItem> getDefaultItems(Context context) {
        ArrayList<AppItem> items = new ArrayList<AppItem>();
        items.add(new AppItem(context.getString(R.string.promo_city_guides_title), context.getString(R.string.promo_city_guides_subtitle), "com.example.cityguides", 0, 0));
        items.add(new AppItem(context.getString(R.string.promo_navigator_title), context.getString(R.string.promo_navigator_subtitle), "com.sample.navigator", 0, 0));
        items.add(new AppItem(context.getString(R.string.promo_trip_planner_title), context.getString(R.string.promo_trip_planner_subtitle), "com.example.tripplanner", 0, 0));
        return items;
    }

    /**
     * link is a package id: the store app first, the web listing when no store app is there.
     */
    public void openItem(Activity activity, String link) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + link)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + link)));
        }
    }

    public void openPromoLink(Activity activity, String link) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }
}
