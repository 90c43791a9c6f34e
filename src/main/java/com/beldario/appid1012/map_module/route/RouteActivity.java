/*
 * Lists the user's saved routes (days) from the route table, sorted by the number after "Day ",
 * and lets the user open one on a map, add a point to one, delete one or create new ones. onResume
 * calls updateAdapter, which reloads routes and routeArray from the database, checks whether
 * enough routes have points to send an activation event, then either binds a RouteAdapter or shows
 * a download button or a tip. The intent extra is_selectable_action changes a tap: instead of
 * opening the route map, it saves the point named by server_id into the tapped route and finishes
 * with RESULT_OK. Deleting a route also deletes its points and renumbers the names of the
 * remaining routes.
 */
package com.beldario.appid1012.map_module.route;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.beldario.appid1012.R;
import com.beldario.appid1012.database.RoutePointsTable;
import com.beldario.appid1012.database.RouteTable;
import com.beldario.appid1012.display.TitleColorStore;
import com.beldario.appid1012.helper.Settings;
import com.beldario.appid1012.helper.SubActivity;
import com.beldario.appid1012.promo.AdManager;
import com.beldario.appid1012.AdPlacement;
import com.beldario.appid1012.views.BigCircleView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

public class RouteActivity extends SubActivity {
    final String LOG_TAG = "RouteActivity";

    /**
     * Read from Settings in onCreate; route queries and inserts use it to limit rows to this app's
     * routes.
     */
    String appId = "";
    /**
     * Color from TitleColorStore, used for the map button's pressed background and the background
     * of the create button.
     */
    int titleColor = 0;

    /**
     * Columns requested from the route table in getRouteNames; each Route is built from these
     * three keys of a row.
     */
    final String[] col = new String[]{"name", "type", "id"};

    // object that contain route's data. From RouteTable
    // id, name, type
    ArrayList<Route> routeArray = new ArrayList<>();
    /**
     * Raw rows from the last route-table select, each a map of column name to value. routeArray is
     * built from it, and getRouteNames replaces both on every call, so they are current only after
     * updateAdapter has run.
     */
    SparseArray<HashMap<String, String>> routes = new SparseArray<>();

    ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Settings settings = new Settings();
        appId = settings.getAppId(this);

        TitleColorStore titleColorStore = new TitleColorStore(this);
        titleColor = titleColorStore.getTitleColor();

        LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent and added as the first child of the drawer from SubActivity, so
        // the findViewById calls below can reach views inside the route layout.
        View myView = inflater.inflate(R.layout.route, null, false);
        mDrawer.addView(myView, 0);

        final Intent intent = getIntent();
        // When true the screen works as a picker: tapping a route adds the point given by
        // server_id to it instead of opening the route.
        final boolean is_selectable_action = intent.getBooleanExtra("is_selectable_action", false);
        final String serverId = intent.getStringExtra("server_id");

        BigCircleView routeMapCircle = (BigCircleView) findViewById(R.id.route_map_circle);
        routeMapCircle.setImageResource(R.drawable.ic_map_white_24dp);
        routeMapCircle.setPressedBackground(titleColor);
        routeMapCircle.bringToFront();
        routeMapCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RouteActivity.this, AllPointsMapActivity.class);
                intent.putExtra("map_trigger", "online_map");
                // The ids of all loaded routes go to the all-points map; with no routes the map
                // starts with no route_ids extra.
                if (routes != null && routes.size() > 0) {
                    ArrayList<String> routeIdsArray = new ArrayList<>();

                    for (int i = 0; i < routes.size(); i++) {
                        // SparseArray.get takes a key, not a position, so this loop expects the
                        // rows to be keyed 0 to size()-1.
                        HashMap<String, String> map = routes.get(i);
                        String id = map.get("id");
                        routeIdsArray.add(id);
                    }
                    String[] routeIds = routeIdsArray.toArray(new String[routeIdsArray.size()]);
                    intent.putExtra("route_ids", routeIds);
                }
                startActivity(intent);
            }
        });

        listView = (ListView) findViewById(R.id.route_listview);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes routeArray, the same sorted list the RouteAdapter shows, so the
                // tapped row and the route match.
                Route route = routeArray.get(position);
                if (route != null) {
                    if (is_selectable_action) {
                        sendEvent("route activity", "routes list", "add point to route");
                        // The tapped route's id is the route the point is added to; the screen
                        // then closes and reports RESULT_OK to its caller.
                        savePoint(serverId, route.id);
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        sendEvent("route activity", "routes list", "open route");
                        Intent intent = new Intent(RouteActivity.this, RouteMapActivity.class);
                        // The route id is passed under the extra name url, and the route name as
                        // the title.
                        intent.putExtra("url", route.id);
                        intent.putExtra("title", route.name);
                        intent.putExtra("map_trigger", "online_map");
                        startActivity(intent);
                    }
                }
            }
        });


        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // the list shows the sorted routeArray, so take the route from it
                Route route = routeArray.get(position);
                if (route != null) {
                    String mapId = route.id;
                    showDeleteDayDialog(mapId);
                }
                // Returning true consumes the long press, so the normal item click does not fire
                // after the delete dialog opens.
                return true;
            }
        });

        loadAds();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The is_have_guide preference picks between the menu that has the download action and the
        // one without it.
        if (myPreferencesManager.loadIntPreferences("is_have_guide") == 1) {
            getMenuInflater().inflate(R.menu.route_main, menu);
        } else {
            getMenuInflater().inflate(R.menu.route_main_no_download, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean toReturn;
        switch (item.getItemId()) {
            case R.id.route_upload:
                sendEvent("route activity", "routes list", "action bar upload routes press");
                Intent routeUploadIntent = new Intent(this, UploadRouteActivity.class);
                startActivity(routeUploadIntent);
                toReturn = true;
                break;
            case R.id.route_download:
                sendEvent("route activity", "routes list", "action bar download routes press");
                Intent routeDownloadIntent = new Intent(this, DownloadRouteActivity.class);
                startActivity(routeDownloadIntent);
                toReturn = true;
                break;
            // The add action is consumed with no further work.
            case R.id.route_add:
                toReturn = true;
                break;
            case R.id.route_edit:
                sendEvent("route activity", "routes list", "action bar create route press");
                editRoutePress();
            default:
                toReturn = super.onOptionsItemSelected(item);
                break;
        }
        return toReturn;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Reloading here, not only in onCreate, makes the list show routes created, downloaded or
        // deleted in activities started from this screen.
        updateAdapter();
    }


    /**
     * Check conditions to activate/deactivate route mechanism.
     * - At least 2 routes with more than 2 points
     */
    private void checkActivation() {
        // With fewer than two routes nothing is counted or logged. Otherwise the count stops at
        // the second route that has more than two points and sends the activation event; this
        // happens on each updateAdapter call that meets the rule. Example: routes with 3, 1 and 5
        // points reach the count of 2 at the third route.
        if (routes.size() > 1) { // only when there is more than one route
            int routeWithPointsCnt = 0;
            RoutePointsTable pointsTable = new RoutePointsTable(this);

            for (int i = 0; i < routes.size(); i++) {
                HashMap<String, String> routeHash = routes.get(i);
                String mapId = routeHash.get("id");

                String[] cols = new String[]{"id"};
                String where = "map_id=?";
                String[] whereArgs = new String[]{mapId};

                SparseArray<HashMap<String, String>> points = pointsTable.select(cols, where, whereArgs);
                // More than two, so a route with exactly two points does not count.
                if (points.size() > 2) {
                    routeWithPointsCnt++;
                }

                if (routeWithPointsCnt >= 2) {
                    Log.d(LOG_TAG, "Route activate!");
                    sendEvent("activation", "route", "load");
                    // The points table is closed on both exits, the early return and the end of
                    // the loop.
                    pointsTable.closeDatabase();
                    return;
                }
            }

            Log.d(LOG_TAG, "Route NOT activate");
            pointsTable.closeDatabase();
        }
    }


    /**
     * Action when press "create route" button.
     * If API level >= 11 call dialog to input days number.
     * Otherwise create "Day 1" - "Day 5" if there are no routes and reload adapter.
     */
    final void editRoutePress() {
        // From API 11 a dialog asks for the number of days; below it, five default days are
        // created directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ShowCreateRoutesDialog createDayDialog = new ShowCreateRoutesDialog(this);
            createDayDialog.showPicker();
        } else {
            RouteTable routeTable = new RouteTable(this);
            SparseArray<HashMap<String, String>> routes;

            // A schema version above 1 is treated as having the app_id column: both the lookup and
            // the insert below use app_id only then.
            if (routeTable.getVersion() > 1) {
                String where = "app_id=?";
                String[] cols = new String[]{"id"};

                routes = routeTable.select(cols, where, new String[]{appId});
            } else {
                String[] cols = new String[]{"id"};
                routes = routeTable.select(cols);
            }

            // create empty routes if no routes
            if (routes.size() == 0) {
                // Runs only when no route exists: five rows named Day 1 to Day 5 with type user.
                for (int i = 0; i < 5; i++) {
                    ContentValues routeValues = new ContentValues();
                    routeValues.put("name", "Day " + (i + 1));
                    routeValues.put("type", "user");

                    if (routeTable.getVersion() > 1) {
                        routeValues.put("app_id", appId);
                    }

                    routeTable.insert(routeValues);
                }
            }
            routeTable.closeDatabase();

            // reload data
            updateAdapter();
        }
    }


    /**
     * Delete route by id.
     * Also delete all routes points by map_id param.
     *
     * @param id Id of route that should be deleted
     */
    final void deleteDay(String id) {
        // Points are deleted first by map_id, then the route row by id; each table is opened and
        // closed on its own.
        RoutePointsTable pointsTable = new RoutePointsTable(this);
        pointsTable.delete("map_id=?", new String[]{id});
        pointsTable.closeDatabase();

        RouteTable routeSelectTable = new RouteTable(this);
        routeSelectTable.delete("id=?", new String[]{id});
        routeSelectTable.closeDatabase();
    }


    /**
     * Loads this app's routes plus those with app_id 0, sorted by name, when the table has app_id;
     * otherwise it loads all routes. If the table does not exist, routes keeps its previous rows.
     * It then rebuilds routeArray from routes.
     */
    private void getRouteNames() {
        RouteTable routeSelectTable = new RouteTable(this);
        String where = "app_id=? OR app_id=?";
        String[] whereArgs = new String[]{appId, "0"};
        String orderBy = "name ASC";

        if (routeSelectTable.isTableExists()) {
            if (routeSelectTable.getVersion() > 1) {
                routes = routeSelectTable.select(col, where, whereArgs, orderBy);
            } else {
                routes = routeSelectTable.select(col);
            }
        }
        routeSelectTable.closeDatabase();

        // Cleared first so repeated calls from onResume do not duplicate entries.
        routeArray.clear();
        for (int i = 0; i < routes.size(); i++) {
            HashMap<String, String> routeMap = routes.get(i);
            Route route = new Route(routeMap.get("name"), routeMap.get("type"), routeMap.get("id"));
            routeArray.add(route);
        }

        // sort array by day number in the name
        Collections.sort(routeArray, new Comparator<Route>() {
            @Override
            public int compare(Route lhs, Route rhs) {
                String name1 = lhs.name;
                String name2 = rhs.name;

                int result = 0;
                try {
                    result = Integer.parseInt(name1.replace("Day ", "")) - Integer.parseInt(name2.replace("Day ", ""));
                } catch (Exception ignored) {}

                return result;
            }
        });
    }


    /**
     * Renames this app's routes to Day 1, Day 2 and so on, in the order of their day numbers, so
     * numbering has no gaps after a delete. Example: after deleting Day 2 of three, the rows named
     * Day 1 and Day 3 become Day 1 and Day 2. Rows with app_id 0 are not selected here and keep
     * their names.
     */
    final void refreshDaysNames() {
        RouteTable table = new RouteTable(this);

        String whereDay = "app_id=?";
        String[] dayCols = new String[]{"id"};
        String[] dayWhere = new String[]{appId};
        // By length first, so "Day 2" comes before "Day 10".
        String orderBy = "length(name) ASC, name ASC";

        // This local holds raw rows and hides the routeArray field of the same name.
        SparseArray<HashMap<String, String>> routeArray = table.select(dayCols, whereDay, dayWhere, orderBy);
        for (int i = 0; i < routeArray.size(); i++) {
            int pos = i + 1;

            ContentValues values = new ContentValues();
            values.put("name", "Day " + pos);

            String where = "id=?";
            String[] whereArgs = new String[]{routeArray.get(i).get("id")};

            table.update(values, where, whereArgs);
        }

        table.closeDatabase();
    }


    /**
     * Order matters: getRouteNames fills routes and routeArray, which checkActivation and
     * setAdapter then read.
     */
    public void updateAdapter() {
        getRouteNames();
        checkActivation();
        setAdapter();
    }


    /**
     * With routes, hides the tip and the download button and binds a new RouteAdapter over
     * routeArray. With none, clears the list and shows either a download button, when
     * is_have_guide is 1, or the tip with its create button.
     */
    private void setAdapter() {
        final Button downloadRoute = (Button) findViewById(R.id.route_download);

        final TextView tipText = (TextView) findViewById(R.id.route_tip_text);
        Button createRoute = (Button) findViewById(R.id.route_tip_create);
        createRoute.setBackgroundColor(titleColor);


        final LinearLayout tip = (LinearLayout) findViewById(R.id.route_tip_layout);

        // The create button in the tip runs the same path as the create action in the menu.
        createRoute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editRoutePress();
            }
        });

        if (routes != null && routes.size() > 0) {
            tip.setVisibility(View.GONE);
            downloadRoute.setVisibility(View.GONE);
            RouteAdapter routeAdapter = new RouteAdapter(this, routeArray);
            listView.setAdapter(routeAdapter);
        } else {
            listView.setAdapter(null);
            if (myPreferencesManager.loadIntPreferences("is_have_guide") == 1) {
                tip.setVisibility(View.GONE);
                // The download button takes the title color read again from TitleColorStore.
                downloadRoute.setBackgroundColor(new TitleColorStore(this).getTitleColor());
                downloadRoute.setVisibility(View.VISIBLE);
                downloadRoute.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendEvent("route activity", "routes list", "download routes press");
                        Intent i = new Intent(RouteActivity.this, DownloadRouteActivity.class);
                        startActivity(i);
                    }
                });
            } else {
                downloadRoute.setVisibility(View.GONE);
                tip.setVisibility(View.VISIBLE);

                // The tip text is set only for the Russian locale; in other languages the tip
                // shows empty text above the create button.
                if (Locale.getDefault().getLanguage().equals("ru")) {
                    tipText.setText("\u0417\u0434\u0435\u0441\u044c \u0412\u044b \u043c\u043e\u0436\u0435\u0442\u0435 \u0441\u043e\u0437\u0434\u0430\u0432\u0430\u0442\u044c \u043f\u043b\u0430\u043d \u043e\u0441\u043c\u043e\u0442\u0440\u0430 \u0434\u043e\u0441\u0442\u043e\u043f\u0440\u0438\u043c\u0435\u0447\u0430\u0442\u0435\u043b\u044c\u043d\u043e\u0441\u0442\u0435\u0439 \u043f\u043e \u0434\u043d\u044f\u043c. \u041d\u0430\u0436\u043c\u0438\u0442\u0435 '\u0421\u043e\u0437\u0434\u0430\u0442\u044c' \u0438 \u0432\u0432\u0435\u0434\u0438\u0442\u0435 \u043a\u043e\u043b\u0438\u0447\u0435\u0441\u0442\u0432\u043e \u0434\u043d\u0435\u0439 \u043f\u043e\u0435\u0437\u0434\u043a\u0438, \u043f\u043e\u0441\u043b\u0435 \u044d\u0442\u043e\u0433\u043e \u0412\u044b \u0441\u043c\u043e\u0436\u0435\u0442\u0435 \u0434\u043e\u0431\u0430\u0432\u043b\u044f\u0442\u044c \u0434\u043e\u0441\u0442\u043e\u043f\u0440\u0438\u043c\u0435\u0447\u0430\u0442\u0435\u043b\u044c\u043d\u043e\u0441\u0442\u0438 \u043a \u043a\u0430\u0436\u0434\u043e\u043c\u0443 \u0434\u043d\u044e. \u0421\u043a\u0430\u0447\u0430\u0439\u0442\u0435 \u043e\u0444\u043b\u0430\u0439\u043d \u043a\u0430\u0440\u0442\u0443, \u0447\u0442\u043e\u0431\u044b \u0430\u0432\u0442\u043e\u043c\u0430\u0442\u0438\u0447\u0435\u0441\u043a\u0438 \u0440\u0430\u0441\u0441\u0447\u0438\u0442\u0430\u043b\u043e\u0441\u044c \u0440\u0430\u0441\u0441\u0442\u043e\u044f\u043d\u0438\u0435 \u0412\u0430\u0448\u0435\u0433\u043e \u043c\u0430\u0440\u0448\u0440\u0443\u0442\u0430.");
                } else {
                    tipText.setText("");
                }
            }
        }
    }


    /**
     * Open dialog to confirm delete day.
     *
     * @param dayId Day id that should be deleted.
     */
    final void showDeleteDayDialog(String dayId) {
        // Copied to a final local so the anonymous click listener can capture it.
        final String day = dayId;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.default_delete) + "?");
        builder.setPositiveButton(getString(R.string.default_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                deleteDay(day);

                // Names are renumbered before the reload so the list shows the new names at once.
                RouteActivity.this.refreshDaysNames();
                RouteActivity.this.updateAdapter();
            }
        });
        // Cancel only dismisses the dialog.
        builder.setNegativeButton(getString(R.string.default_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }


    /**
     * Save the point to the given route.
     *
     * @param serverId Point id in server database
     * @param routeId  Route id in user's database in which point should be added
     */
    final void savePoint(String serverId, String routeId) {
        // The save itself is done by the helper; this method only builds it with this activity as
        // context.
        RoutePointSaveHelper routePointSaveHelper = new RoutePointSaveHelper(this);
        routePointSaveHelper.savePointByServerId(serverId, routeId);
    }


    /**
     * A banner is added and requested only when AdManager allows ads and setupAdView succeeds;
     * otherwise the container is hidden. A missing container means nothing is shown or hidden.
     */
    private void loadAds() {
        RelativeLayout ad = (RelativeLayout) findViewById(R.id.route_adView);

        AdManager adCollector = new AdManager();
        boolean isAdVisisble = adCollector.canShowAds(this, myPreferencesManager);
        if (isAdVisisble) {
            AdView adView = new AdView(this);
            adView.setAdSize(AdSize.BANNER);

            boolean isAdSet = adCollector.setupAdView(adView, myPreferencesManager, AdPlacement.ROUTE);
            if (ad != null) {
                if (isAdSet) {
                    ad.setVisibility(View.VISIBLE);
                    ad.addView(adView);
                    // The ad view is added to the layout before the request is built and loaded.
                    AdRequest adRequest = new AdRequest.Builder().build();
                    adView.loadAd(adRequest);
                } else {
                    ad.setVisibility(View.GONE);
                }
            }
        } else {
            if (ad != null) {
                ad.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Set activity tag in SubActivity.TAG variable.
     */
    @Override
    public void setTag() {
        this.TAG = LOG_TAG;
    }


    @Override
    public void setActionBarTitle() {
        // Sets the default routes title only when the launching intent has no title extra; when it
        // has one, nothing is set here.
        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        if (title == null) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(getString(R.string.routes));
            }
        }
    }

}
