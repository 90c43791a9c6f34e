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
import java.util.Map;
import java.util.Stack;

/**
 * Runs on the IntentService worker thread, so the routing and database work below stays off the UI
 * thread. Intents are handled one at a time, which keeps the shared fields mapId, hopper and
 * routePointsTable from being used by two requests at once.
 */
public class RouteCalcService extends IntentService {

    final String LOG_TAG = "RouteCalcService";
    RoutePointsTable routePointsTable;
    private String mapId;
    GraphHopper hopper;
    private Stack<Integer> stack = new Stack<Integer>();
    final String ROUTING_TYPE="Foot";

    public RouteCalcService() {
        super("RouteCalcService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // When the "mapId" extra is absent this is null, and the selects below receive a null
        // selection argument.
        mapId = intent.getStringExtra("mapId");
        autoDistanceCollector();
    }

    /**
     * Reorders the map's points by repeated adjacent swaps. Before each swap it records the
     * current total distance keyed by the order that produced it, then writes the order with the
     * smallest total back to the database. With 4 points the outer loop runs 4 times and the inner
     * loop 3 times, so there are 12 swaps and up to 12 recorded orders.
     */
    private void autoDistanceCollector(){
        Log.d(LOG_TAG,"Начинаем расчет растояния");
        // Without the offline graph no distance can be had, so the points keep their order.
        try {
            loadGraphStorage();
        } catch (Exception ex) {
            Log.d(LOG_TAG,"Неудалось подключить карту");
            sendBroadcast(new Intent("com.beldario.CALC_MARKERS_ORDER_ERROR"));
            return;
        }
        // Keyed by total distance, so two orders with an equal total keep only the one recorded
        // last.
        HashMap<Double,String [] > autoDist = new HashMap<Double,String [] >();
        routePointsTable = new RoutePointsTable(this);
        SparseArray < HashMap <String, String> > pointsData = routePointsTable.select(
                new String[]{"name", "id", "latitude", "longitude"},
                "map_id=?", new String[]{mapId}, "my_order ASC");

        String[] ordersArray;
        // Fixed from the first select; it sets how many full passes of swaps are made.
        int pointsCount=pointsData.size();

        //перебираем от тстартового значения нода в глубь массива по колличеству нодов
        //цикл как колличество нодов
            for (int t=pointsCount; t>0; t--) {
                //обрабатываем все ноды в группе массива
                // цикл соответствует кол нодов, но учитывая что мы смотрим пару в глубь массива
                for (int i = 0; i < pointsData.size() - 1; i++) {
                    //обновляем базу
                    pointsData = routePointsTable.select(
                            new String[]{"name", "id", "latitude", "longitude", "distance"},
                            "map_id=?", new String[]{mapId}, "my_order ASC");
                    // получаем текуший порядок IDнодов
                    //разбираем текущее значение
                    ordersArray = new String[pointsData.size()];
                    // ordersArray holds point ids in the current my_order sequence, so
                    // setNewOrderToDb can renumber them from 0.
                    for (int y = 0; y < pointsData.size(); y++) {
                        HashMap<String, String> pointInfo = pointsData.get(y);
                        Log.d(LOG_TAG, "stack= " + pointInfo.get("id"));
                        ordersArray[y] = pointInfo.get("id");
                    }
                    //считаем изначальное растояние для весного пуша
                     if(i==0){
                         // The return value is discarded here, so this call only logs the starting
                         // total.
                         getTotalDistance(pointsData);
                     }
                    //кладем первое значение - самое первое растояние
                    autoDist.put(getTotalDistance(pointsData),ordersArray.clone());
                    //вычисляем что крутить ставим текущую итерация и +1
                    //обновляем в озу
                    String temp = ordersArray[i + 1];
                    // Swaps neighbours i and i+1 in memory; the change reaches the database only
                    // through setNewOrderToDb.
                    ordersArray[i + 1] = ordersArray[i];
                    ordersArray[i] = temp;
                    //обновляем в базе порядок
                    setNewOrderToDb(ordersArray);

                    //обновляем базу (обновляем переменную полностью)
                    pointsData = routePointsTable.select(
                            new String[]{"name", "id", "latitude", "longitude", "distance"},
                            "map_id=?", new String[]{mapId}, "my_order ASC");

                    // считаем растояние
                    // от предыдущего до текущего
                    if (i - 1 >= 0) {
                        // Each point stores the distance to its successor, so after the swap only
                        // the legs from positions i-1, i and i+1 need recomputing.
                        updateDistance(pointsData.get(i - 1), pointsData.get(i));
                    }

                    // от текуший +1 и +1 в после них
                    updateDistance(pointsData.get(i), pointsData.get(i + 1));
                    if (i + 2 < pointsData.size()) {
                        updateDistance(pointsData.get(i + 1), pointsData.get(i + 2));
                    }
                    //обнуляем растояние у последнего
                    HashMap<String, String> lastPoint = pointsData.get(pointsData.size() -1);
                    // The last point has no successor, so its distance is forced to 0 to keep it
                    // out of the total.
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("distance", 0);
                    routePointsTable.update(contentValues, "id=?", new String[]{lastPoint.get("id")});

                    // считаем общее расстояние по полученной выборке размеченным массивом
                    getTotalDistance(pointsData);
                    Log.d(LOG_TAG, "-- new stack next --");
                }
                Log.d(LOG_TAG, "-- new block stack --");
            }

        // Runs only after every pass, so the final database order is the shortest one recorded,
        // not the last swap.
        calcSmallDistance(autoDist);
        //закрываем соединение с базой
        routePointsTable.closeDatabase();
        // Sent only after the database is closed, so receivers read the final order.
        sendBroadcast(new Intent("com.beldario.CALC_MARKERS_ORDER_COMPLETE"));
    }

    /**
     * Picks the smallest key. Zero doubles as "not set yet", so a recorded total of 0 is skipped
     * whenever any other total exists.
     */
    private void calcSmallDistance( HashMap<Double,String [] > autoDist){
        if(autoDist!=null && !autoDist.isEmpty()) {
            double smallestDistance = 0;
            for (Map.Entry<Double, String[]> entry : autoDist.entrySet()) {
                Double distance = entry.getKey();
                if (distance != 0 && (smallestDistance > distance || smallestDistance == 0)) {
                    smallestDistance = distance;
                }
            }
            //находим мин расстояние в массиве всех вариантов
            Log.d(LOG_TAG, "min value is " + smallestDistance);
            Log.d(LOG_TAG, "order is " + autoDist.get(smallestDistance).toString());
            //обновляет базу с кротчайшим маршрутом
            setNewOrderToDb(autoDist.get(smallestDistance));
        }
    }

    /**
     * Returns the route length in metres as a string, or "" when the graph cannot be loaded or
     * routing throws. An empty result makes getTotalDistance of the next read return 0.
     */
    private String generateDistance(double latFrom,double lonFrom, double latTo,double lonTo){
        // autoDistanceCollector loads the graph before the first leg, so this load is only a fallback.
        if (hopper == null) {
            try {
                loadGraphStorage();
            } catch (Exception ex) {
                Log.d(LOG_TAG,"Неудалось подключить карту");
                return "";
            }

        }
        String result="";
        Log.d(LOG_TAG,"fromLat= " + latFrom);
        Log.d(LOG_TAG,"fromLon= " + lonFrom);
        Log.d(LOG_TAG,"toLat= " + latTo);
        Log.d(LOG_TAG,"toLon= " + lonTo);
        try {
            GHResponse rsp;
            rsp = hopper.route(new GHRequest(
                    latFrom,
                    lonFrom,
                    latTo,
                    lonTo).
                    setAlgorithm("dijkstrabi").
                    putHint("instructions", false).
                    putHint("douglas.minprecision", 1));
            // GraphHopper reports distance in metres.
            result= String.valueOf(rsp.getDistance());
        }catch (Exception ex){
            Log.d(LOG_TAG,"Ошибка при прокладке маршрута");
        }
        return result;
    }

    /**
     * Sums the per-point "distance" values. If any value is missing or unparsable the method
     * returns 0 instead of a partial sum, and calcSmallDistance then prefers any non-zero total
     * over it.
     */
    private double getTotalDistance(SparseArray<HashMap<String, String>> pointsData){
        double totalDistance=0;
        double item;
        for (int i = 0; i < pointsData.size(); i++){
            HashMap<String, String> pointInfo = pointsData.get(i);
            try {
                item = Double.parseDouble(pointInfo.get("distance"));
            }catch (Exception ex){
                Log.d(LOG_TAG,"Integer parse error");
                return 0;
            }
            Log.d(LOG_TAG,"distance item= "+ item);
            totalDistance=totalDistance+item;
        }
        Log.d(LOG_TAG,"Длина маршрута равна= "+ totalDistance);
        return totalDistance;
    }

    private void loadGraphStorage() {
        MyPreferencesManager myPreferencesManager = new MyPreferencesManager(this);
        // replaceAll takes a regex, so "." matches any character; "a.zip" and "azip" both lose
        // their last four characters.
        String offline_map_name = (myPreferencesManager.loadStringPreferences("offline_map_name")).replaceAll(".zip","");
        String GH_PREFIX = offline_map_name + "-gh/";

        hopper = new GraphHopper().forMobile();
        // Contraction-hierarchy shortcuts use the "fastest" weighting, while routes are requested
        // with "dijkstrabi".
        hopper.setCHShortcuts("fastest");

        File dest;
        // ROUTING_TYPE is "Foot", so only the else branch is reached.
        if(ROUTING_TYPE.equals("car")) {
            Log.d(LOG_TAG, "Auto");
            dest = new File(Environment.getExternalStorageDirectory(), "/mobotex/");
        }
        else{
            Log.d(LOG_TAG, "Foot");
            dest = new File(Environment.getExternalStorageDirectory(), "/mobotex/"+ GH_PREFIX);
        }
        // load reports a missing or unreadable graph by returning false, not by throwing.
        if (!hopper.load(new File(dest, offline_map_name)
                .getAbsolutePath())) {
            throw new IllegalStateException("No graph for " + offline_map_name);
        }
        Log.d(LOG_TAG, "found graph " + hopper.getGraph().toString()
                + ", nodes:" + hopper.getGraph().getNodes());
    }

    /**
     * Writes each id's array index as its my_order, so the order is always renumbered densely from
     * 0.
     */
    private void setNewOrderToDb(String[] stack){
        //обновляем порядок нодов в бд
        for (int i=0; i < stack.length; i++){
            ContentValues contentValues = new ContentValues();
            contentValues.put("my_order", i);
            Log.d(LOG_TAG,"new stack= "+stack[i]);
            routePointsTable.update(contentValues, "id=?",new String[]{stack[i]});
        }

    }

    /**
     * Stores the leg length on the "from" point, so each row holds the distance to the next point
     * in order.
     */
    private void updateDistance(HashMap<String, String> from,HashMap<String, String> to){
        String distanceString = generateDistance(
                Double.valueOf(from.get("latitude")),
                Double.valueOf(from.get("longitude")),
                Double.valueOf(to.get("latitude")),
                Double.valueOf(to.get("longitude")));
        Log.d(LOG_TAG, "distanceString= " + distanceString);
        ContentValues contentValues = new ContentValues();
        contentValues.put("distance", distanceString);
        routePointsTable.update(contentValues, "id=?",new String[]{from.get("id")
        });
    }
}
