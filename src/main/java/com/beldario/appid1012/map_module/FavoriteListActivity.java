/*
 * Lists every user-table row flagged 1 in a ListView. Rows are ordered by id, then passed to
 * MapHelper.sortData with no location before reaching MarkersAdapter. When there are none, a tip
 * view is shown instead.
 */
package com.beldario.appid1012.map_module;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.appid1012.R;
import com.beldario.appid1012.database.DbManager;
import com.beldario.appid1012.database.UserTable;
import com.beldario.appid1012.helper.SubActivity;

import java.util.HashMap;

public class FavoriteListActivity extends SubActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_listview);

        TextView tvTip = (TextView) findViewById(R.id.map_listView_no_user_markers_tip);
        ListView lv = (ListView) findViewById(R.id.map_listView);
        lv.setPadding(0, 0, 0, 0);

        // Unlike the favorites map screen, this query has no app_id filter, so favorites saved
        // under any app id appear.
        DbManager dbManager = new UserTable(this);
        String[] selectFields = new String[]{"latitude", "longitude", "name", "icon_url", "server_id", "more_info_url", "favorite", "id",
                "map_id", "map_name", "author"};
        SparseArray<HashMap<String, String>> data = dbManager.select(selectFields, "favorite=?", new String[]{"1"}, null, null, "id", null);
        // A null or empty result both lead to the tip, and no adapter is set.
        if (data != null && data.size() > 0) {
            tvTip.setVisibility(View.GONE);
            MapHelper mapHelper = new MapHelper(myPreferencesManager);
            lv.setAdapter(new MarkersAdapter(this, mapHelper.sortData(null, data), null, null));
        } else {
            tvTip.setVisibility(View.VISIBLE);
        }
        // The database is closed only after the adapter has been given the sorted data.
        dbManager.closeDatabase();

    }

    @Override
    public void setActionBarTitle() {

    }

    @Override
    public void setTag() {
        TAG = "FavoriteListActivity";
    }
}
