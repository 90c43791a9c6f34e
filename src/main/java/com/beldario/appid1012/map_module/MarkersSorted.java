package com.beldario.appid1012.map_module;

import java.util.HashMap;

/**
 * Wraps a marker with its distance for sorting. compareTo compares the other item to this one, so
 * Arrays.sort gives descending order.
 */
public class MarkersSorted implements Comparable {

    final String LOG_TAG = "MarkersSorted";

    public HashMap<String, String> item = null;

    public float distance = 0;
    private boolean isRecommended = false;

    // 0 - sort by distance, 1 - sort by name
    public static int sortType = 0;

    public MarkersSorted(HashMap<String, String> item, float distance, boolean isRecommended) {
        this.item = item;
        this.distance = distance;
        this.isRecommended = isRecommended;
    }

    @Override
    public int compareTo(Object object) {

        MarkersSorted other = (MarkersSorted) object;


        // A recommended item reports itself as greater than one that is not; two recommended
        // items compare as any two others.
        if(isRecommended != other.isRecommended){
            return isRecommended ? 1 : -1;
        } else {
            if(sortType==1) {

                // A name sort needs both names; if either is missing, the distance comparison is
                // used instead.
                if(other.item.get("name")!=null && item.get("name")!=null) {
                    return other.item.get("name").compareToIgnoreCase(item.get("name"));
                }
            }

            return Float.compare(other.distance, this.distance);
        }
    }
}
