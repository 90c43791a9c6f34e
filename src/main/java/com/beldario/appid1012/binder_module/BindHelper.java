/*
 * Reads the related-apps list that BinderService saves as relations.json and turns it into map
 * overlays and actions. addRelationViews shows the first related app whose coordinate box contains
 * a point; that view's button opens the app's store page. openRegion stores a region choice in
 * preferences, sends an analytics event and opens StartActivity with the is_need_easymap_activity
 * extra. isInsideBorders tests a point against map borders taken from preferences. It keeps the
 * parsed values in fields, so a border is parsed again only while it is still zero.
 */
package com.beldario.appid1012.binder_module;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.beldario.appid1012.R;
import com.beldario.appid1012.helper.MyPreferencesManager;
import com.beldario.appid1012.helper.SubActivity;
import com.beldario.appid1012.map_module.SuperMapActivity;
import com.beldario.appid1012.start.StartActivity;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FileUtils;

public class BindHelper {
    /**
     * When non-null, loadRelations returns this instead of reading the file.
     */
    Object cachedRelations = null;
    /**
     * Parsed map borders for isInsideBorders, where 0.0 means not yet parsed.
     */
    double borderLeft = 0.0,
            borderBottom = 0.0,
            borderRight = 0.0,
            borderTop = 0.0;

    /**
     * Returns the parsed JSON value, or null when the file can't be read or doesn't parse. Only a
     * read failure is logged.
     */
    public Object loadRelations(SubActivity activity) {
        Object relations = null;

        if (cachedRelations != null) {
            relations = cachedRelations;
        } else {
            String path = activity.getFilesDir().getAbsolutePath() + "/relations.json";
            String json = null;
            try {
                // Read with no charset argument, so the platform default encoding is used.
                json = FileUtils.readFileToString(new File(path));
            } catch (IOException err) {
                Log.d("BindHelper", "File read failed: " + err.toString());
                return relations;
            }

            org.json.simple.parser.JSONParser parser = new org.json.simple.parser.JSONParser();
            try {
                relations = parser.parse(json);
            } catch (org.json.simple.parser.ParseException err) {
                // unparsable file: no relations
            }
        }

        return relations;
    }

    public void openRegion(SubActivity activity, MyPreferencesManager preferences, String id, String name, ClickSource clickSource) {
        // ClickSource.BinderModule gives the label "item click"; the other value gives "map
        // click".
        String label = clickSource.equals(ClickSource.BinderModule) ? "item click" : "map click";
        activity.sendEvent("region", label,  "ID = " + id);

        if (name != null) {
            // The name is stored under a per-id key so that RegionAdapter can show it later.
            preferences.saveStringPreferences("region_bind_activity_name_" + id, name);
        }

        preferences.saveStringPreferences("APP_ID", id);

        // Every region id ever clicked accumulates in this set, and because it is a set, a
        // repeated click adds nothing.
        Set<String> clickedIds = preferences.loadStringSet("region_click_id");
        if (clickedIds == null) {
            clickedIds = new HashSet<String>();
        }
        clickedIds.add(id);

        preferences.saveStringSet("region_click_id", clickedIds);

        Intent intent = new Intent(activity, StartActivity.class);
        intent.putExtra("is_need_easymap_activity", true);
        activity.startActivity(intent);
    }

    public void openAppInStore(SubActivity activity, String id) {
        activity.sendEvent("relations", "open app", id);

        try {
            // The market: scheme needs a store app. If none can handle it, the same id is opened
            // as a web URL.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + id)));
        }
    }

    /**
     * Reads the file and scans the list on the calling thread, and posts only view work to the UI
     * thread. If relations is null, the container is left untouched; otherwise it is cleared even
     * when no box matches.
     */
    public void addRelationViews(final SuperMapActivity activity, final ViewGroup container, final double lat, final double lng, final MyPreferencesManager preferences) {
        Log.d("BindHelper", "start add");
        final Object relations = loadRelations(activity);

        if (relations == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.closeNativeAd();
                container.removeAllViews();
            }});

        // The file must hold a JSON array, because any other top-level value makes this cast
        // throw.
        org.json.simple.JSONArray array = (org.json.simple.JSONArray)relations;
        for (int i = 0; i < array.size(); i++) {
            final org.json.simple.JSONObject relation = (org.json.simple.JSONObject)array.get(i);
            if (relation == null) continue;

            // Coordinates 1 and 3 are compared with longitude and 2 and 4 with latitude. Entries
            // missing any of the four are skipped.
            Object borderLeft = relation.get("coordinate_1");
            Object borderBottom = relation.get("coordinate_2");
            Object borderRight = relation.get("coordinate_3");
            Object borderTop = relation.get("coordinate_4");

            if (borderLeft == null || borderBottom == null || borderRight == null || borderTop == null) {
                continue;
            }
            // Going through toString accepts both JSON numbers and numeric strings. A non-numeric
            // value throws NumberFormatException.
            double left = Double.valueOf(borderLeft.toString());
            double bottom = Double.valueOf(borderBottom.toString());
            double right = Double.valueOf(borderRight.toString());
            double top = Double.valueOf(borderTop.toString());

            // only the first relation whose box contains the point is shown
            if (left < lng && right > lng
                    && bottom < lat && top > lat) {

                // Both runnables are posted from the same thread, so the clear above runs first.
                // The comparisons are strict: with left 10 and right 20, a longitude of exactly 20
                // does not match.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final View relationView = activity.getLayoutInflater().inflate(R.layout.offline_map_relation, null);
                        TextView nameTextView = (TextView) relationView.findViewById(R.id.offline_map_relation_name);
                        Object relationName = relation.get("name");
                        // A missing name or id returns before addView, so nothing is shown. The
                        // loop has already hit break, so no later relation is tried.
                        if (relationName == null) {
                            return;
                        }
                        String name = relationName.toString();
                        nameTextView.setText(name);

                        Object relationId = relation.get("id");
                        if (relationId == null) {
                            return;
                        }
                        final String id = relationId.toString();

                        Button button = (Button) relationView.findViewById(R.id.offline_map_relation_button);
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The store package is a fixed prefix followed by the relation's
                                // id.
                                openAppInStore(activity, "com.beldario.appid" + id);
                            }
                        });

                        container.addView(relationView);
                    }
                });

                break;
            }
        }
        Log.d("BindHelper", "end add");
    }

    /**
     * A border that is missing, empty or unparsable in preferences stays 0.0 and is retried on the
     * next call. Once parsed to a non-zero value, for example "30.5", later preference changes are
     * ignored.
     */
    public boolean isInsideBorders(double lat, double lng, MyPreferencesManager prefs) {
        String borderLeft =   prefs.loadStringPreferences("map_border_left");
        String borderBottom =   prefs.loadStringPreferences("map_border_bottom");
        String borderRight =   prefs.loadStringPreferences("map_border_right");
        String borderTop =   prefs.loadStringPreferences("map_border_top");

        if (this.borderLeft == 0.0 && borderLeft != null && !borderLeft.equals("")) {
            try {
                this.borderLeft = Double.parseDouble(borderLeft);
            } catch (NumberFormatException e) {this.borderLeft = 0.0;}
        }
        if (this.borderBottom == 0.0 && borderBottom != null && !borderBottom.equals("")) {
            try {
                this.borderBottom = Double.parseDouble(borderBottom);
            } catch (NumberFormatException e) {this.borderBottom = 0.0;}
        }
        if (this.borderRight == 0.0 && borderRight != null && !borderRight.equals("")) {
            try {
                this.borderRight = Double.parseDouble(borderRight);
            } catch (NumberFormatException e) {this.borderRight = 0.0;}
        }
        if (this.borderTop == 0.0 && borderTop != null && !borderTop.equals("")) {
            try {
                this.borderTop = Double.parseDouble(borderTop);
            } catch (NumberFormatException e) {this.borderTop = 0.0;}
        }

        // With all four borders still 0.0, lng can't be both above and below zero, so the result
        // is false.
        return this.borderLeft < lng && lng < this.borderRight
                && lat > this.borderBottom && lat < this.borderTop;
    }

}
