package com.beldario.appid1012.map_module;

import android.content.Context;
import android.location.Location;
import android.util.SparseArray;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.beldario.appid1012.database.MapList;
import com.beldario.appid1012.database.MarkersTable;
import com.beldario.appid1012.helper.MyPreferencesManager;
import com.beldario.appid1012.helper.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.mapsforge.core.model.BoundingBox;

/**
 * Point helpers shared by the map screens and lists: sorting points by distance or name,
 * picking the points inside the visible part of a map, reading coordinates from a point and
 * naming the category of a point.
 */
public class MapHelper {

    final String LOG_TAG = "MapHelper";
    private MyPreferencesManager myPreferencesManager;

    public MapHelper() {
    }

    public MapHelper(MyPreferencesManager myPreferencesManager) {
        this.myPreferencesManager = myPreferencesManager;
    }

    /**
     * One MarkersSorted per point, with its distance from location in kilometres (0 for every
     * point when location is null): the recommended points first, in their data order, then the
     * others nearest first or by name. MarkersSorted.compareTo orders the other way round, so the
     * sorted part is reversed; recommended points are kept out of the sort because compareTo
     * calls each of them greater than anything, which breaks the sort's contract. The order is the
     * one last chosen in the list menu ("maplist_sort_type": 0 by distance, 1 by name).
     */
    public MarkersSorted[] sortData(Location location, SparseArray<HashMap<String, String>> data) {
        MarkersSorted.sortType = myPreferencesManager.loadIntPreferences("maplist_sort_type");
        ArrayList<MarkersSorted> recommended = new ArrayList<MarkersSorted>();
        ArrayList<MarkersSorted> others = new ArrayList<MarkersSorted>();
        for (int i = 0; i < data.size(); i++) {
            HashMap<String, String> item = data.valueAt(i);
            float distance = 0;
            if (location != null) {
                Location markerLocation = new Location("network");
                markerLocation.setLatitude(getLatitudeFromHashMap(item));
                markerLocation.setLongitude(getLongitudeFromHashMap(item));
                // distanceTo returns metres
                distance = location.distanceTo(markerLocation) / 1000;
            }
            boolean isRecommended = "1".equals(item.get("recommended"));
            if (isRecommended) {
                recommended.add(new MarkersSorted(item, distance, true));
            } else {
                others.add(new MarkersSorted(item, distance, false));
            }
        }

        MarkersSorted[] sortedOthers = others.toArray(new MarkersSorted[others.size()]);
        Arrays.sort(sortedOthers);

        MarkersSorted[] result = new MarkersSorted[recommended.size() + sortedOthers.length];
        for (int i = 0; i < recommended.size(); i++) {
            result[i] = recommended.get(i);
        }
        for (int i = 0; i < sortedOthers.length; i++) {
            result[recommended.size() + i] = sortedOthers[sortedOthers.length - 1 - i];
        }
        return result;
    }

    /**
     * The points of data that lie inside the given bounds, keyed 0..n-1. The offline map passes
     * its BoundingBox and the online map its LatLngBounds; the other one is null. A coordinate
     * that doesn't parse reads as 0.0.
     */
    public SparseArray<HashMap<String, String>> getMarkersInBounds(SparseArray<HashMap<String, String>> data, BoundingBox boundingBox, LatLngBounds latLngBounds) {
        SparseArray<HashMap<String, String>> result = new SparseArray<HashMap<String, String>>();
        for (int i = 0; i < data.size(); i++) {
            HashMap<String, String> item = data.valueAt(i);
            double latitude = getLatitudeFromHashMap(item);
            double longitude = getLongitudeFromHashMap(item);
            boolean isInside = false;
            if (boundingBox != null) {
                isInside = boundingBox.contains(latitude, longitude);
            } else if (latLngBounds != null) {
                isInside = latLngBounds.contains(new LatLng(latitude, longitude));
            }
            if (isInside) {
                result.append(result.size(), item);
            }
        }
        return result;
    }

    // returns 0.0 when input is not correct
    public double getLatitudeFromHashMap(HashMap<String, String> item) {
        return parseCoordinate(item.get("latitude"));
    }

    // returns 0.0 when input is not correct
    public double getLongitudeFromHashMap(HashMap<String, String> item) {
        return parseCoordinate(item.get("longitude"));
    }

    private double parseCoordinate(String coordinate) {
        double result = 0.0;
        if (coordinate != null && !coordinate.isEmpty()) {
            try {
                result = Double.parseDouble(coordinate);
            } catch (NumberFormatException ex) {

            }
        }
        return result;
    }

    /**
     * The name of the map (category) the point belongs to: its map_id in the main markers table,
     * then that map's map_name. "" when either is not found.
     */
    public String getPointTypeByServerId(Context context, String serverId) {
        String type = "";
        String dbName = new Settings().getDbFileName(context, LOG_TAG);

        MarkersTable markersTable = new MarkersTable(context, dbName);
        SparseArray<HashMap<String, String>> markers = markersTable.select(new String[]{"map_id"},
                "server_id=?", new String[]{serverId});
        markersTable.closeDatabase();

        if (markers.size() > 0) {
            MapList mapList = new MapList(context, dbName);
            SparseArray<HashMap<String, String>> maps = mapList.select(new String[]{"map_name"},
                    "map_id=?", new String[]{markers.valueAt(0).get("map_id")});
            if (maps.size() > 0) {
                type = maps.valueAt(0).get("map_name");
            }
            mapList.closeDatabase();
        }
        return type;
    }
}
