/*
 * Shows photos one per page in a ViewPager. The photo data comes either from intent extras or from
 * the app's gallery API. Both routes end in showPictures, which stores four parallel arrays and
 * sets a fresh GalleryPagerAdapter. That adapter reads the arrays by position and passes one
 * photo's url, author, name and licence to each GalleryFragment as arguments. A text view is shown
 * in place of the pager when there are no photos.
 */
package com.beldario.appid1012.map_module;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.beldario.appid1012.R;
import com.beldario.appid1012.helper.MyTaskGet;
import com.beldario.appid1012.helper.Settings;
import com.beldario.appid1012.helper.SubActivity;
import com.beldario.appid1012.images.GalleryFragment;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import java.util.Locale;

/**
 * Pages through photos, one GalleryFragment each. The photos come from the extras pics_urls,
 * pics_authors, pics_names and pics_licenses (a contact page). The main menu's gallery item starts
 * it with none: then it asks the app's API for the guide's gallery, and loadMyView takes the result.
 */
public class MapGalleryActivity extends SubActivity {
    /**
     * Also used as the screen's TAG in setTag.
     */
    final String LOG_TAG = "MapGalleryActivity";
    /**
     * Index i in all four arrays describes the same photo.
     */
    String[] picsUrls, picsAuthors, picsNames, picsLicenses;
    ViewPager pager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.map_gallery, null, false);
        mDrawer.addView(contentView, 0);

        pager = (ViewPager) findViewById(R.id.map_gallery_pager);

        Intent intent = getIntent();
        // Only pics_urls decides the route. The other three arrays are taken as they are and read
        // at the same positions.
        if (intent.hasExtra("pics_urls")) {
            showPictures(intent.getStringArrayExtra("pics_urls"), intent.getStringArrayExtra("pics_authors"),
                    intent.getStringArrayExtra("pics_names"), intent.getStringArrayExtra("pics_licenses"));
        } else {
            // The request carries the device language code, for example "en", and the app id. The
            // task is tagged with this screen's name.
            new MyTaskGet(this, "MapGalleryActivity").execute(Settings.MAIN_URL2 + "/api.php?action=getGallery&lang="
                    + Locale.getDefault().getLanguage() + "&appId=" + new Settings().getAppId(this));
        }
    }

    /**
     * Takes a gallery array, or an object holding one under "gallery", of
     * {picture_url, author, picLink, pictureLicense}. A failed request gives an empty gallery.
     */
    public void loadMyView(Object json) {
        // An object is reduced to its "gallery" value and an array is used as it is. Anything
        // else, such as a failed request, gives an empty array.
        Object gallery = json instanceof JSONObject ? ((JSONObject) json).get("gallery") : json;
        JSONArray array = gallery instanceof JSONArray ? (JSONArray) gallery : new JSONArray();

        // All four arrays get the same length, so the adapter can index them together.
        String[] urls = new String[array.size()], authors = new String[array.size()],
                names = new String[array.size()], licenses = new String[array.size()];
        for (int i = 0; i < array.size(); i++) {
            JSONObject picture = (JSONObject) array.get(i);
            // getValue turns a missing key into "", so every fragment argument is a string.
            urls[i] = getValue(picture, "picture_url");
            authors[i] = getValue(picture, "author");
            names[i] = getValue(picture, "picLink");
            licenses[i] = getValue(picture, "pictureLicense");
        }
        showPictures(urls, authors, names, licenses);
    }

    final String getValue(JSONObject picture, String key) {
        Object value = picture.get(key);
        return value != null ? value.toString() : "";
    }

    final void showPictures(String[] urls, String[] authors, String[] names, String[] licenses) {
        picsUrls = urls;
        picsAuthors = authors;
        picsNames = names;
        picsLicenses = licenses;
        // A new adapter each time drops any earlier pages.
        pager.setAdapter(new GalleryPagerAdapter(getSupportFragmentManager()));

        TextView emptyView = (TextView) findViewById(R.id.map_gallery_empty);
        // The empty text shows only when there are zero photos.
        emptyView.setVisibility(picsUrls.length == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * An inner class, so it reads the activity's arrays as they stand when a page is built.
     */
    class GalleryPagerAdapter extends FragmentStatePagerAdapter {

        GalleryPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        /**
         * FragmentStatePagerAdapter can destroy pages that are off screen. Keeping each photo in
         * the fragment's arguments lets it be rebuilt.
         */
        @Override
        public Fragment getItem(int position) {
            Bundle arguments = new Bundle();
            arguments.putString("pic_url", picsUrls[position]);
            arguments.putString("pic_author", picsAuthors[position]);
            arguments.putString("pic_name", picsNames[position]);
            arguments.putString("pic_license", picsLicenses[position]);
            GalleryFragment fragment = new GalleryFragment();
            fragment.setArguments(arguments);
            return fragment;
        }

        @Override
        public int getCount() {
            // The url count sets the page count. The other arrays are expected to be at least as
            // long.
            return picsUrls.length;
        }
    }

    @Override
    public void setActionBarTitle() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.photo_gallery));
        }
    }

    @Override
    public void setTag() {
        // Reuses LOG_TAG so logs and TAG match.
        TAG = LOG_TAG;
    }
}
