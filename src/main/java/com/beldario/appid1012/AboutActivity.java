/*
 * Shows the about screen. onCreate inflates the about layout into the drawer inherited from
 * SubActivity, setActionBarTitle puts the about title on the action bar when there is one, and
 * setTag fills the inherited TAG.
 */
package com.beldario.appid1012;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;

import com.beldario.appid1012.helper.SubActivity;

/**
 * The drawer's "about" screen: the app's name and what it does.
 */
public class AboutActivity extends SubActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.about, null, false);
        // Index 0 makes the content the drawer's first child, so it is drawn beneath any children
        // the drawer already holds.
        mDrawer.addView(contentView, 0);
    }

    @Override
    public void setActionBarTitle() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.about_title));
        }
    }

    @Override
    public void setTag() {
        TAG = "AboutActivity";
    }
}
