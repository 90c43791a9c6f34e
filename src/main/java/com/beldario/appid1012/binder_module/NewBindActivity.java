/*
 * Lists the regions saved in relations.json and marks the current one. onCreate loads the array,
 * then builds the adapter with the position from getCurrentPosition. That position is found by
 * matching ids against the array, so relations must be filled first. A tap passes the tapped
 * region's id and name to BindHelper.openRegion.
 */
package com.beldario.appid1012.binder_module;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.beldario.appid1012.R;
import com.beldario.appid1012.helper.Settings;
import com.beldario.appid1012.helper.SubActivity;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The drawer's "offline maps" screen: the regions of relations.json (saved by BinderService), with
 * the current one ticked. Tapping a region opens it through BindHelper.openRegion.
 */
public class NewBindActivity extends SubActivity {
    ListView listView;
    BindHelper bindHelper = new BindHelper();
    JSONArray relations;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.new_bind, null, false);
        mDrawer.addView(contentView, 0);

        // no file yet (first start offline) or an unreadable one: an empty list
        Object loaded = bindHelper.loadRelations(this);
        relations = loaded instanceof JSONArray ? (JSONArray) loaded : new JSONArray();

        listView = (ListView) findViewById(R.id.new_bind_list);
        listView.setEmptyView(findViewById(R.id.new_bind_empty));
        // The adapter gets the index of the current region, or -1 when no region in the list
        // matches.
        listView.setAdapter(new RelationAdapter(this, relations, getCurrentPosition()));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions index relations directly because the adapter was built from this same
                // array.
                JSONObject relation = (JSONObject) relations.get(position);
                Object name = relation.get("name");
                // The id goes over as text. A region without a name is opened with a null name.
                bindHelper.openRegion(NewBindActivity.this, myPreferencesManager, relation.get("id").toString(),
                        name != null ? name.toString() : null, ClickSource.BinderModule);
            }
        });
    }

    /**
     * The region last opened through openRegion, else the app's own.
     */
    final int getCurrentPosition() {
        String currentId = myPreferencesManager.loadStringPreferences("APP_ID");
        // An empty stored id falls back to the app's own id from Settings.
        if (currentId.equals("")) {
            currentId = new Settings().getAppId(this);
        }
        // Ids are compared as text. json-simple reads numbers as Long, so 1012 becomes "1012".
        // With ids [5, 1012] and current "1012" the result is 1. Only the first match counts.
        for (int i = 0; i < relations.size(); i++) {
            JSONObject relation = (JSONObject) relations.get(i);
            if (relation.get("id").toString().equals(currentId)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void setActionBarTitle() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.new_bind_title));
        }
    }

    @Override
    public void setTag() {
        TAG = "NewBindActivity";
    }
}
