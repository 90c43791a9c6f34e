/*
 * Computes walking distances between consecutive points of a stored route on a worker thread and
 * writes them back to RoutePointsTable. onHandleIntent reads the points of the map named by the
 * "mapId" extra in my_order order and calls generateDistance for each leg. Each result goes into
 * the distance column of the leg's starting point. generateDistance loads an offline GraphHopper
 * graph from external storage on first use and keeps it in hopper for later legs. When all rows
 * are written, a broadcast announces that the calculation has finished.
 */
package com.beldario.appid1012.map_module.route;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;
import android.util.SparseArray;

import com.graphhopper.GHRequest;
import com.graphhopper.GHResponse;
import com.graphhopper.GraphHopper;
import com.beldario.appid1012.database.RoutePointsTable;
import com.beldario.appid1012.helper.MyPreferencesManager;

import java.io.File;
import java.util.HashMap;

public class CalcRouteService extends IntentService {
    public CalcRouteService() {
        super("CalcRouteService");
    }

    final String LOG_TAG = "CalcRouteService";

    final String ROUTING_TYPE = "Foot";
    /**
     * Graph shared by all distance calls of this service instance; generateDistance loads it on
     * first use.
     */
    GraphHopper hopper;

    private String generateDistance(double fromLat, double fromLon,
            double toLat, double toLon) {
        // The empty string is returned both when the graph cannot be loaded and when routing
        // throws, so that leg's row stores an empty distance.
        String distance = "";
        if (hopper == null) {
            try {
                loadGraphStorage();
            } catch (Exception ex) {
                Log.d(LOG_TAG, "Неудалось подключить карту");
                return distance;
            }
        }

        Log.d(LOG_TAG, "fromLat= " + fromLat);
        Log.d(LOG_TAG, "fromLon= " + fromLon);
        Log.d(LOG_TAG, "toLat= " + toLat);
        Log.d(LOG_TAG, "toLon= " + toLon);

        GHResponse rsp;
        try {
            // Bidirectional Dijkstra without turn instructions; only the total distance in metres
            // is used, turned into text by String.valueOf, for example "1234.5".
            GHRequest req = new GHRequest(fromLat, fromLon, toLat, toLon)
                    .setAlgorithm("dijkstrabi")
                    .putHint("instructions", false)
                    .putHint("douglas.minprecision", 1);

            rsp = hopper.route(req);

            distance = String.valueOf(rsp.getDistance());
        } catch (Exception e) {
            Log.d(LOG_TAG, "Ошибка при прокладке маршрута");
        }
        return distance;
    }

    private void loadGraphStorage() {
        // The offline map name is stored with its archive suffix; removing ".zip" turns "city.zip"
        // into "city", which names both the graph folder and the graph inside it.
        String mapName = new MyPreferencesManager(this).loadStringPreferences("offline_map_name").replaceAll(".zip","");
        hopper = new GraphHopper().forMobile();
        hopper.setCHShortcuts("fastest");

        File folder = null;
        if ("car".equals(ROUTING_TYPE)) {
            Log.d(LOG_TAG,"Auto");
            folder = new File(Environment.getExternalStorageDirectory(), "/mobotex/");
        } else {
            Log.d(LOG_TAG,"Foot");
            // With ROUTING_TYPE fixed to "Foot", this branch is always taken, so the load path
            // becomes the app folder on external storage, then city-gh/city.
            folder = new File(Environment.getExternalStorageDirectory(), "/mobotex/" + mapName + "-gh/");
        }
        hopper.load(new File(folder,mapName ).getAbsolutePath());

        Log.d(LOG_TAG, "found graph " + hopper.getGraph().toString()
                + ", nodes:" + hopper.getGraph().getNodes());
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(LOG_TAG,"Начинаем расчет растояния");

        //Вытаскиваем с базы точки, по которые нужно сгенерировать расстояние
        String mapId = intent.getStringExtra("mapId");
        // Without mapId nothing is computed and no broadcast is sent.
        if (mapId != null) {


            RoutePointsTable rpt = new RoutePointsTable(this);
            SparseArray<HashMap<String,String>> pointsRoute = rpt.select(new String[] {"name", "id",
            "latitude", "longitude"}, "map_id=?",
                        new String[] {mapId}, "my_order ASC");

            for (int i = 0; i < pointsRoute.size(); i++){
                HashMap<String, String> fromPoint = pointsRoute.get(i);
                HashMap<String, String> toPoint = null;
                // Each point gets the distance to the next one, and the last point is paired with
                // the first; for points A, B and C the legs are A→B, B→C and C→A.
                if (i + 1 < pointsRoute.size())
                    toPoint = pointsRoute.get(i + 1);
                else {
                    toPoint = pointsRoute.get(0);
                }
                String distance = generateDistance(
                    Double.valueOf(fromPoint.get("latitude")),
                    Double.valueOf(fromPoint.get("longitude")),
                    Double.valueOf(toPoint.get("latitude")),
                    Double.valueOf(toPoint.get("longitude")));
                ContentValues values = new ContentValues();
                values.put("distance", distance);
                Log.d(LOG_TAG,"От " + fromPoint.get("name"));
                Log.d(LOG_TAG,"до " + toPoint.get("name"));
                Log.d(LOG_TAG,"растояние равно= "+distance);
                // Stored on the leg's starting point, matched by its id.
                rpt.update(values,"id=?",
                        new String[] { fromPoint .get("id")});
            }

            //Нужно для последней записи записать расстояние = 0
            if (pointsRoute.size() > 0) {
                // Overwrites the C→A value written in the loop, so the last point always ends with
                // distance 0.
                HashMap<String, String> lastPoint = pointsRoute.get(pointsRoute.size()-1);
                ContentValues values = new ContentValues();
                values.put("distance", 0);
                rpt.update(values,"id=?",
                        new String[] { lastPoint.get("id")});

                rpt.closeDatabase();
            }
            // Sent whenever mapId was present, including when the route had no points.
            Intent i = new Intent("com.beldario.CALC_DISTANCE_BTW_MARKERS_COMPLETE");
            sendBroadcast(i);
        }
    }




}
