/*
 * Shows two lists: recently opened regions from the region_click_id preference set, and every
 * region grouped under an expandable list. The recent list is built at once. The grouped list
 * waits for the region JSON: either the url extra is fetched by MyTaskGet, or loadBindData(null)
 * reads relations.json directly. loadBindData turns the array into parallel group and child lists.
 * The click listener reads those same lists, so both must stay in step. Every tap goes through
 * BindHelper.openRegion.
 */
package com.beldario.appid1012.binder_module;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.beldario.appid1012.R;
import com.beldario.appid1012.helper.MyTaskGet;
import com.beldario.appid1012.helper.SubActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Region choice (menu type "easy_apps_relations"): the regions opened before (set region_click_id)
 * on top, below them every region grouped. The region list is the JSON at the "url" extra, an
 * array in the form of relations.json ({id, name, ...}) whose items may carry a "group" name; with
 * no url, or when the request fails, relations.json itself. Tapping a region opens it through
 * BindHelper.openRegion.
 */
public class RegionBindActivity extends SubActivity {
    BindHelper bindHelper = new BindHelper();
    ExpandableListView cityListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.region_bind, null, false);
        mDrawer.addView(contentView, 0);

        // The recent list needs no download, so it appears before the grouped list is ready.
        setRecentRegions();

        cityListView = (ExpandableListView) findViewById(R.id.region_bind_list);
        String url = getIntent().getStringExtra("url");
        if (url != null && !url.equals("")) {
            // The progress bar is handed to the task. loadBindData treats a null result like
            // having no url at all.
            new MyTaskGet(this, "RegionBindActivity", (ProgressBar) findViewById(R.id.region_bind_loader)).execute(url);
        } else {
            loadBindData(null);
        }
    }

    final void setRecentRegions() {
        Set<String> clicked = myPreferencesManager.loadStringSet("region_click_id");
        // The stored set may be missing, which gives an empty list. It is copied into a list
        // because the adapter and the click handler need positions.
        final ArrayList<String> regionIds = clicked != null ? new ArrayList<String>(clicked) : new ArrayList<String>();
        // The sort is by text, so {"5", "1012", "20"} becomes "1012", "20", "5".
        Collections.sort(regionIds);

        ListView recentList = (ListView) findViewById(R.id.region_bind_recent_list);
        recentList.setAdapter(new RegionAdapter(this, regionIds));
        recentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // the name was saved when the region was first opened
                bindHelper.openRegion(RegionBindActivity.this, myPreferencesManager, regionIds.get(position), null, ClickSource.BinderModule);
            }
        });
        // With no recent regions, both the list and its heading are hidden.
        int visibility = regionIds.isEmpty() ? View.GONE : View.VISIBLE;
        recentList.setVisibility(visibility);
        findViewById(R.id.region_bind_recent_title).setVisibility(visibility);
    }

    public void loadBindData(Object json) {
        // A null result falls back to relations.json on the device.
        if (json == null) {
            json = bindHelper.loadRelations(this);
        }
        // Anything other than an array gives an empty list with no groups.
        JSONArray regions = json instanceof JSONArray ? (JSONArray) json : new JSONArray();

        // groups keep the order of their first region
        LinkedHashMap<String, ArrayList<Map<String, String>>> grouped = new LinkedHashMap<String, ArrayList<Map<String, String>>>();
        ArrayList<Map<String, String>> cityList = new ArrayList<Map<String, String>>();
        for (int i = 0; i < regions.size(); i++) {
            JSONObject region = (JSONObject) regions.get(i);
            Object group = region.get("group");
            // Regions without a "group" share one group named by the all-regions string.
            String groupName = group != null ? group.toString() : getString(R.string.region_bind_all_regions);
            Map<String, String> city = new HashMap<String, String>();
            city.put("cityId", region.get("id").toString());
            city.put("cityName", region.get("name").toString());
            // A group's list is created the first time its name appears. For groups A, B, A the
            // result is A with two regions, then B.
            if (!grouped.containsKey(groupName)) {
                grouped.put(groupName, new ArrayList<Map<String, String>>());
            }
            grouped.get(groupName).add(city);
            // cityList keeps every region flat, in array order, for the adapter.
            cityList.add(city);
        }

        ArrayList<Map<String, String>> groups = new ArrayList<Map<String, String>>();
        final ArrayList<ArrayList<Map<String, String>>> children = new ArrayList<ArrayList<Map<String, String>>>();
        // groups and children are filled in the same loop, so child list i always belongs to group
        // i.
        for (Map.Entry<String, ArrayList<Map<String, String>>> entry : grouped.entrySet()) {
            Map<String, String> groupMap = new HashMap<String, String>();
            groupMap.put("groupName", entry.getKey());
            groups.add(groupMap);
            children.add(entry.getValue());
        }

        cityListView.setAdapter(new CityListAdapter(this, groups, children, cityList));
        cityListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                Map<String, String> city = children.get(groupPosition).get(childPosition);
                bindHelper.openRegion(RegionBindActivity.this, myPreferencesManager, city.get("cityId"), city.get("cityName"), ClickSource.BinderModule);
                // Returning true marks the click as handled.
                return true;
            }
        });
        // A single group is expanded automatically. This happens, for example, when no region has
        // a group.
        if (groups.size() == 1) {
            cityListView.expandGroup(0);
        }
    }

    /**
     * Uses the same title as the offline maps screen.
     */
    @Override
    public void setActionBarTitle() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.new_bind_title));
        }
    }

    @Override
    public void setTag() {
        TAG = "RegionBindActivity";
    }
}
