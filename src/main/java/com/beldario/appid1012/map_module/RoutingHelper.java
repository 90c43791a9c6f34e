/*
 * Drives a route-planning panel from three buttons: the start and end buttons open a chooser, and
 * the generate button validates the chosen points and hands them on. A chooser either fills a
 * point from the device location, or opens the search or favorites screen with request code 464
 * (start) or 741 (end). Points picked on those screens come back only through the public setters.
 * All choices meet in the shared coordinate and name fields, which the generate step reads after
 * passing an offline-purchase gate.
 */
package com.beldario.appid1012.map_module;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.beldario.appid1012.R;
import com.beldario.appid1012.billing.BillingHelper;
import com.beldario.appid1012.billing.OfflineMapChecker;
import com.beldario.appid1012.helper.MyPreferencesManager;
import com.beldario.appid1012.map_module.easymap.EasyMapActivity;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class RoutingHelper {

    /**
     * Used only by the debug logs in the two map-center getters.
     */
    final String LOG_TAG = "RoutingHelper";
    Context context;
    Button startPoint, endPoint, generate;
    /**
     * 0.0 doubles as "not chosen yet": clickAtGenerateButton treats any coordinate equal to 0.0 as
     * missing, so a point lying exactly on latitude 0 or longitude 0 counts as unset.
     */
    double startLat = 0.0, startLng = 0.0, endLat = 0.0, endLng = 0.0;
    /**
     * Left empty when a point comes from the device location; passed on unchanged in the
     * RoutingActivity result intent.
     */
    String startName = "", endName = "";
    /**
     * Holds the most recently shown chooser, shared by the start and end flows, so the item
     * listener can close the dialog it belongs to.
     */
    AlertDialog alertDialog;
    MyPreferencesManager myPreferencesManager;
    MyLocationManager myLocationManager;
    /**
     * Public and read only when a route is generated, so changing it after construction still
     * changes the route type that is sent.
     */
    public boolean isByCar;
    BillingHelper billingHelper;
    OfflineMapChecker accessHelper;

    /**
     * Listeners are attached right away, so every button must be non-null. The chooser flows also
     * cast context to Activity, which throws ClassCastException if it is not one.
     */
    public RoutingHelper(Context context, MyPreferencesManager myPreferencesManager, MyLocationManager myLocationManager, boolean isByCar, Button startPoint, Button endPoint, Button generate, BillingHelper billingHelper, OfflineMapChecker accessHelper) {
        this.context = context;
        this.startPoint = startPoint;
        this.endPoint = endPoint;
        this.myPreferencesManager = myPreferencesManager;
        this.myLocationManager = myLocationManager;
        this.isByCar = isByCar;
        this.generate = generate;
        this.billingHelper = billingHelper;
        this.accessHelper = accessHelper;

        // initialization of click listeners
        setStartClickListener();
        setEndClickListener();
        setGenerateClickListener();
    }

    private void setStartClickListener() {
        startPoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickAtStartButton();
            }
        });
    }

    private void setEndClickListener() {
        endPoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickAtEndButton();
            }
        });
    }

    private void setGenerateClickListener() {
        generate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickAtGenerateButton();
            }
        });
    }

    /*
    * *********************************************************************************************
    * Methods
    * *********************************************************************************************
    * */


    /**
     * Send information of event to Flurry
     *
     * @param category - category of event
     * @param action   - action of event
     * @param label    - label of event (can be NULL or empty)
     */
    public void sendEvent(String category, String action, String label) {
        // A null or empty label is replaced with "load", so every logged event has a non-empty
        // value.
        String labelFin;
        if (label == null || label.isEmpty()) {
            labelFin = "load";
        } else {
            labelFin = label;
        }

        // The map has one entry keyed by the action, so each event carries exactly one parameter.
        Map<String, String> articleParams = new HashMap<>();
        articleParams.put(action, labelFin);
        FlurryAgent.logEvent(category, articleParams);
    }

    /**
     * Show dialog where user can choose the way of getting start point (search, favorite or my location)
     */
    final void clickAtStartButton() {
        // Builds a fresh dialog on each tap, with its three options in a fixed order that the
        // index checks below depend on.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String[] items = new String[]{context.getString(R.string.routing_my_location), context.getString(R.string.default_search), context.getString(R.string.default_favorite)};
        // Passing -1 preselects nothing. Index 0 is my location, 1 is search, and any other index,
        // in practice 2, falls to the favorites branch.
        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {

                // Logged before the branch-specific event, so each selection produces two
                // analytics events.
                sendEvent("routing", "start point", "loads");

                if (item == 1) {
                    sendEvent("routing", "start point", "by search");
                    // Request code 464 marks the result as the start point. The search screen also
                    // receives master_type "routing".
                    Intent i = new Intent(context, SearchActivity.class);
                    i.putExtra("master_type", "routing");
                    ((Activity) context).startActivityForResult(i, 464);
                } else if (item == 0) {
                    sendEvent("routing", "start point", "my location");
                    Location location = myLocationManager.getLocation();

                    if (location != null) {
                        // A location outside the stored map borders is replaced by the saved map
                        // center. If no center is saved this gives 0.0, which the generate step
                        // then rejects as missing.
                        if (!isUserInMapLocation(location)) {
                            startLat = getLatitudeCenter();
                            startLng = getLongitudeCenter();
                            Toast.makeText(context, context.getString(R.string.location_outside_the_map), Toast.LENGTH_LONG).show();
                        } else {
                            startLat = location.getLatitude();
                            startLng = location.getLongitude();
                        }
                        // Cleared so a name from an earlier search or favorite is not sent with
                        // these new coordinates.
                        startName = "";
                        // The label shows four decimals, e.g. 53.904539 and 27.561524 give
                        // "53.9045, 27.5615".
                        startPoint.setText(round(startLat, 4) + ", " + round(startLng, 4));
                    } else {
                        sendEvent("routing", "start point", "my location not found");
                        Toast.makeText(context, context.getString(R.string.map_my_position_not_found), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    sendEvent("routing", "start point", "favorite");
                    Intent i = new Intent(context, FavoriteListActivity.class);
                    ((Activity) context).startActivityForResult(i, 464);
                }

                // By the time an item can be tapped, builder.show() has already stored the dialog
                // here, so the chooser closes after every choice, including the not-found case.
                if (alertDialog != null) alertDialog.dismiss();
            }
        });
        alertDialog = builder.show();
    }

    /**
     * Show dialog where user can choose the way of getting end point (search, favorite or my location)
     */
    final void clickAtEndButton() {
        // Mirrors clickAtStartButton but writes the end fields, logs "end point" events and uses
        // request code 741.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String[] items = new String[]{context.getString(R.string.routing_my_location), context.getString(R.string.default_search), context.getString(R.string.default_favorite)};
        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {

                sendEvent("routing", "end point", "loads");

                if (item == 1) {
                    sendEvent("routing", "end point", "by search");
                    Intent i = new Intent(context, SearchActivity.class);
                    i.putExtra("master_type", "routing");
                    ((Activity) context).startActivityForResult(i, 741);
                } else if (item == 0) {
                    sendEvent("routing", "end point", "my location");
                    Location location = myLocationManager.getLocation();

                    if (location != null) {
                        // Same map-center fallback as the start point, with the same 0.0 result
                        // when no center is saved.
                        if (!isUserInMapLocation(location)) {
                            endLat = getLatitudeCenter();
                            endLng = getLongitudeCenter();
                            Toast.makeText(context, context.getString(R.string.location_outside_the_map), Toast.LENGTH_LONG).show();
                        } else {
                            endLat = location.getLatitude();
                            endLng = location.getLongitude();
                        }
                        // Cleared for the same reason as startName, so a stale name does not
                        // travel with the new end coordinates.
                        endName = "";
                        endPoint.setText(round(endLat, 4) + ", " + round(endLng, 4));
                    } else {
                        sendEvent("routing", "end point", "my location not found");
                        Toast.makeText(context, context.getString(R.string.map_my_position_not_found), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    sendEvent("routing", "end point", "favorite");
                    Intent i = new Intent(context, FavoriteListActivity.class);
                    ((Activity) context).startActivityForResult(i, 741);
                }

                // Closes the end chooser after every choice, as in the start flow.
                if (alertDialog != null) alertDialog.dismiss();
            }
        });
        alertDialog = builder.show();
    }

    final void clickAtGenerateButton() {

        // When this is true, no route is validated or generated on this tap; only the purchase
        // prompt is shown.
        boolean showPaidOfflineRouting = accessHelper.shouldShowOfflinePrompt(context, myPreferencesManager);

        if (showPaidOfflineRouting) {
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setCancelable(false);
            alert.setMessage(context.getString(R.string.click_buy));

            alert.setPositiveButton(context.getString(R.string.buy),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The buy button passes false to onBuyClicked; the cancel button below
                            // only closes the dialog.
                            billingHelper.onBuyClicked(false);
                        }
                    });

            alert.setNegativeButton(context.getString(R.string.default_cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });

            // The prompt cannot be dismissed by tapping outside it. The shown dialog is handed to
            // restorePurchases right after it appears.
            AlertDialog alertShow = alert.show();

            // проверка покупок
            billingHelper.restorePurchases(alertShow);
        } else {

            // check if values are correct
            if (startLat == 0.0 || startLng == 0.0) {
                // The start point is checked before the end point, so when both are missing only
                // the "from" message appears.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("\"" + context.getString(R.string.routing_from) + "\" - " + context.getString(R.string.field_is_required));
                builder.setPositiveButton(context.getString(R.string.default_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.show();
            } else if (endLat == 0.0 || endLng == 0.0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("\"" + context.getString(R.string.routing_to) + "\" - " + context.getString(R.string.field_is_required));
                builder.setPositiveButton(context.getString(R.string.default_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.show();
            } else {
                // Extras for the RoutingActivity path. The name extras may be empty strings when a
                // point came from the device location.
                Intent resultIntent = new Intent();

                resultIntent.putExtra("startLat", startLat);
                resultIntent.putExtra("startLng", startLng);
                resultIntent.putExtra("endLat", endLat);
                resultIntent.putExtra("endLng", endLng);
                resultIntent.putExtra("startName", startName);
                resultIntent.putExtra("endName", endName);

                // Type of path
                String type = "foot";
                // The route type defaults to foot, and the matching analytics event is logged
                // before the result is delivered.
                if (isByCar) {
                    type = "car";
                    sendEvent("routing", "generate", "car");
                } else {
                    sendEvent("routing", "generate", "foot");
                }

                resultIntent.putExtra("routingType", type);

                // An offline route for a user who still needs the purchase is one of the free tries.
                if (accessHelper.needsOfflinePurchase(myPreferencesManager)) {
                    // Counts each route generated while the offline purchase is still needed,
                    // before the route is delivered. With a stored 4 the count becomes 5 and
                    // createAlertFile runs; it runs again on every later generation too.
                    int tries = myPreferencesManager.loadIntPreferences("offline_map_show_calculate_counter") + 1;
                    myPreferencesManager.saveIntPreferences("offline_map_show_calculate_counter", tries);
                    if (tries >= 5) accessHelper.createAlertFile(context);
                }
                
                // The outcome depends on the context type. If context is neither activity, the try
                // counter has still been updated but no route is produced.
                if(context instanceof RoutingActivity) {
                    RoutingActivity activity = (RoutingActivity) context;
                    // RoutingActivity returns every extra to its caller and closes. The
                    // EasyMapActivity branch below draws the route in place from the coordinates
                    // and type only, without the names, then closes the right drawer.
                    activity.setResult(Activity.RESULT_OK, resultIntent);
                    activity.finish();
                } else if(context instanceof EasyMapActivity) {
                    EasyMapActivity activity = (EasyMapActivity) context;
                    activity.generateRoute(type, startLat, startLng, endLat, endLng);
                    activity.mDrawer.closeDrawer(Gravity.RIGHT);
                }
            }
        }
    }

    final double getLatitudeCenter() {
        double result;
        // An empty stored value gives 0.0. Any non-empty value must parse as a number, because
        // Double.valueOf throws NumberFormatException otherwise, unlike the border parsing below.
        final String centerLatitudeString = myPreferencesManager.loadStringPreferences("latitude_center");
        Log.d(LOG_TAG, "centerLatitudeString= " + centerLatitudeString);

        if (!centerLatitudeString.equals("")) {
            result = Double.valueOf(centerLatitudeString);
        } else {
            result = 0.0;
        }
        return result;
    }

    final double getLongitudeCenter() {
        double result;
        // Same rules as getLatitudeCenter, applied to the saved longitude of the map center.
        final String centerLongitudeString = myPreferencesManager.loadStringPreferences("longitude_center");
        Log.d(LOG_TAG, "centerLongitudeString= " + centerLongitudeString);

        if (!centerLongitudeString.equals("")) {
            result = Double.valueOf(centerLongitudeString);
        } else {
            result = 0.0;
        }
        return result;
    }

    /**
     * The test is strict: longitude must lie between the left and right borders and latitude
     * between the bottom and top ones. With borders 27.0/28.0 and 53.0/54.5, the point 53.9, 27.56
     * is inside, while a point exactly on a border is outside.
     */
    final boolean isUserInMapLocation(Location userLocation) {
        boolean result = false;
        if (userLocation == null) {
            return false;
        }

        String borderLeftString = myPreferencesManager.loadStringPreferences("map_border_left");
        String borderBottomString = myPreferencesManager.loadStringPreferences("map_border_bottom");
        String borderRightString = myPreferencesManager.loadStringPreferences("map_border_right");
        String borderTopString = myPreferencesManager.loadStringPreferences("map_border_top");

        // A missing or unparseable border quietly stays 0.0 instead of failing.
        double borderLeft = 0.0;
        if (borderLeftString != null && !borderLeftString.equals("")) {
            try {
                borderLeft = Double.parseDouble(borderLeftString);
            } catch (NumberFormatException e) {
            }
        }

        double borderBottom = 0.0;
        if (borderBottomString != null && !borderBottomString.equals("")) {
            try {
                borderBottom = Double.parseDouble(borderBottomString);
            } catch (NumberFormatException e) {
            }
        }

        double borderRight = 0.0;
        if (borderRightString != null && !borderRightString.equals("")) {
            try {
                borderRight = Double.parseDouble(borderRightString);
            } catch (NumberFormatException e) {
            }
        }

        double borderTop = 0.0;
        if (borderTopString != null && !borderTopString.equals("")) {
            try {
                borderTop = Double.parseDouble(borderTopString);
            } catch (NumberFormatException e) {
            }
        }

        // All four comparisons must hold. If the borders were never saved, every value is 0.0 and
        // no location can pass, so the map-center fallback is always used.
        if ((borderLeft < userLocation.getLongitude()) && (userLocation.getLongitude() < borderRight) && (borderBottom < userLocation.getLatitude()) && (userLocation.getLatitude() < borderTop)) {
            result = true;
        }
        return result;
    }

    // set starting point coordinates
    public void setStartCoordinates(double latitude, double longitude) {
        // Does not update the button label, so call setStartName afterwards; its fallback text
        // reads these stored coordinates.
        startLat = latitude;
        startLng = longitude;
    }

    // set starting point name
    public void setStartName(String name) {
        // A null or empty name leaves startName as it was and shows the rounded coordinates
        // instead, so an earlier name can still go out with the result.
        if (name != null && !name.equals("")) {
            startName = name;
            startPoint.setText(startName);
        } else {
            startPoint.setText(round(startLat, 4) + ", " + round(startLng, 4));
        }
    }

    // set ending point coordinates
    public void setEndCoordinates(double latitude, double longitude) {
        // Like setStartCoordinates, this only stores the values; setEndName must follow to refresh
        // the label.
        endLat = latitude;
        endLng = longitude;
    }

    // set ending point name
    public void setEndName(String name) {
        // Same rule as setStartName: without a usable name, endName keeps its old value and the
        // label falls back to coordinates.
        if (name != null && !name.equals("")) {
            endName = name;
            endPoint.setText(endName);
        } else {
            endPoint.setText(round(endLat, 4) + ", " + round(endLng, 4));
        }
    }

    /**
     * Returns value in format with specified quantity of sign after the coma
     *
     * @param d     = value
     * @param scale = scale
     * @return value in right format
     */
    final float round(double d, int scale) {
        // Going through Double.toString rounds the shortest decimal text rather than the exact
        // binary value. With ROUND_HALF_UP and scale 4, 27.56125 becomes 27.5613 before being
        // narrowed to float for display.
        BigDecimal bd = new BigDecimal(Double.toString(d));
        bd = bd.setScale(scale, BigDecimal.ROUND_HALF_UP);
        return bd.floatValue();
    }

}
