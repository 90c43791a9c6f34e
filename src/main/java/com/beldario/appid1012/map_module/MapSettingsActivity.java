/*
 * Screen that lists map settings; it shows a single entry, the map type, whose row behaviour lives
 * in MapSettingsAdapter.
 */
package com.beldario.appid1012.map_module;

import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;

import com.beldario.appid1012.R;
import com.beldario.appid1012.helper.SubActivity;

public class MapSettingsActivity extends SubActivity {

    final String LOG_TAG = "MapSettingsActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, "onCreate");

        setContentView(R.layout.map_settings_activity);

        // Array order is row position: the adapter binds only position 0, as the map type row.
        String settingsList[] = new String[] {getString(R.string.map_settings_type)};

        ListView listView = (ListView)findViewById(R.id.map_settings_lv);

        listView.setAdapter(new MapSettingsAdapter(this, settingsList));
    }

    @Override
    public void setActionBarTitle() {
        //nothing
    }

    @Override
    public void setTag() {
        TAG = "MapSettingsActivity";
    }
}
