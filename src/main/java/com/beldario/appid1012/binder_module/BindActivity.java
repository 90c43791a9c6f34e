/*
 * Sets up the binder screen and its side menu, then hands the URL from the launching intent to
 * MyTaskGet. The list view and cache fields are cleared when the activity stops.
 */
package com.beldario.appid1012.binder_module;

import android.os.Bundle;
import android.widget.ListView;

import com.beldario.appid1012.R;
import com.beldario.appid1012.helper.MyTaskGet;
import com.beldario.appid1012.helper.SubActivity;

public class BindActivity extends SubActivity {
    ListView listView;
    BindCache cache;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.binder);

        super.loadLeftMenu();
        loadUrlFromIntent();
    }
    @Override
    public void setActionBarTitle() {

    }
    @Override
    public void setTag() {
        TAG = "BindActivity";
    }

    @Override
    public void onStop() {
        super.onStop();
        listView = null;
        cache = null;
    }

    /**
     * Reads the "url" extra of the intent that started this activity. The task object is created
     * either way, but it is only executed when that extra is present, so no fetch happens without
     * a URL.
     */
    public void loadUrlFromIntent() {
        String url = getIntent().getStringExtra("url");
        MyTaskGet myTaskGet =  new MyTaskGet(this, "BindActivity");

        if (url != null) {
            myTaskGet.execute(url);
        }
    }
}
