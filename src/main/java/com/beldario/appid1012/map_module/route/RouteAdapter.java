/*
 * Binds each Route in the given list to a route_item row showing its name, number of points, total
 * distance in km, and estimated car and walking times. For every row it queries the points table
 * for that route's points, sums their distance column, and then works out the times from the
 * formatted km string. The constructor keeps the caller's list itself, so rows show what that list
 * holds when views are rebuilt.
 */
package com.beldario.appid1012.map_module.route;

import android.app.Activity;
import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beldario.appid1012.R;
import com.beldario.appid1012.database.RoutePointsTable;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class RouteAdapter extends BaseAdapter {

    /**
     * Fields shared across getView calls; setCarAndFootTime writes to the two time views set by
     * the latest getView, so they must be looked up for the current row first.
     */
    TextView nameTv, pointsCounterTv, distanceTv,
            carTimeTv, footTimeTv;

    Context context;
    ArrayList<Route> data;

    public RouteAdapter(Context ctx, ArrayList<Route> routes) {
        context = ctx;
        data = routes;
    }


    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        // Items are not exposed here; callers index their own list by position, as RouteActivity
        // does with routeArray.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // convertView is reused when given, so every shown field is set again below.
        if (view == null) {
            view = layoutInflater.inflate(R.layout.route_item, parent, false);
        }

        Route route = data.get(position);

        if (route != null) {
            nameTv = (TextView) view.findViewById(R.id.route_item_name);
            nameTv.setText(route.name);

            carTimeTv = (TextView) view.findViewById(R.id.route_item_car_time);
            footTimeTv = (TextView) view.findViewById(R.id.route_item_foot_time);

            // A database query runs for each row every time it is bound.
            RoutePointsTable pointsTable = new RoutePointsTable(context);
            if (pointsTable.isTableExists()) {
                String[] cols = new String[]{"id", "distance"};
                String where = "map_id=?";
                String[] whereArgs = new String[]{route.id};

                SparseArray<HashMap<String, String>> points;
                points = pointsTable.select(cols, where, whereArgs);
                pointsTable.closeDatabase();

                pointsCounterTv = (TextView) view.findViewById(R.id.route_item_points_counter);
                if (points != null) {
                    pointsCounterTv = (TextView) view.findViewById(R.id.route_item_points_counter);
                    pointsCounterTv.setText(points.size() + "");

                    Double distance = 0.0;

                    for (int i = 0; i < points.size(); i++) {
                        HashMap<String, String> pointMap = points.get(i);
                        try {
                            // Parsing stops at the first missing or non-numeric distance, so the
                            // total covers only the points before it.
                            distance += Double.parseDouble(pointMap.get("distance"));
                        } catch (Exception e) {
                            break;
                        }
                    }

                    distanceTv = (TextView) view.findViewById(R.id.route_item_distance);
                    DecimalFormat df = new DecimalFormat("#.##");
                    // The sum is divided by 1000 and shown in km; for example 12345 gives 12.35
                    // with #.##, and the decimal separator follows the default locale, so it can
                    // come out as 12,35.
                    String formattedDistance = df.format(distance / 1000);

                    setCarAndFootTime(formattedDistance);

                    distanceTv.setText(formattedDistance + " km");
                } else {
                    pointsCounterTv.setText("0");
                }

            } else {
                pointsTable.closeDatabase();
            }
        }

        return view;
    }


    /**
     * Parses the formatted km back, turning a comma separator into a point, and converts at 40
     * km/h by car and 5 km/h on foot into h:mm. Example: 12.35 km gives 18.5 minutes, shown 0:18
     * by car, and 148.2 minutes, shown 2:28 on foot. A zero or unparsable distance shows -:-- for
     * both.
     */
    private void setCarAndFootTime(String distanceStr) {
        double dist = 0;
        try {
            dist = Double.parseDouble(distanceStr.replace(",", "."));
        } catch (Exception e) {}

        String carTime, footTime;
        if (dist != 0) {
            double carKmPerHour = 40.0;
            double footKmPerHour = 5.0;

            double carTimeMinutes = dist / carKmPerHour * 60;
            double footTimeMinutes = dist / footKmPerHour * 60;

            // The cast truncates the minutes before the integer division, so any part of a minute
            // is dropped, not rounded.
            int carHours = (int) carTimeMinutes / 60;
            int carMinutes = (int) carTimeMinutes % 60;
            int footHours = (int) footTimeMinutes / 60;
            int footMinutes = (int) footTimeMinutes % 60;
            carTime = String.format("%d:%02d", carHours, carMinutes);
            footTime = String.format("%d:%02d", footHours, footMinutes);
        } else {
            carTime = "-:--";
            footTime = "-:--";
        }
        if (carTimeTv != null) carTimeTv.setText(carTime);
        if (footTimeTv != null) footTimeTv.setText(footTime);
    }

}
