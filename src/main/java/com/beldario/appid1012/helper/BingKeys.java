/*
 * Hands out one of three fixed Bing Maps keys, picked at random on every call.
 */
package com.beldario.appid1012.helper;

import java.util.Random;

/**
 * Picks one of the Bing map keys at random
 */
public class BingKeys {
    private static final String key1 = "YOUR_BING_MAPS_KEY_1";
    private static final String key2 = "YOUR_BING_MAPS_KEY_2";
    private static final String key3 = "YOUR_BING_MAPS_KEY_3";

    static String[] keys = {key1, key2, key3};

    public static String getKey() {

        return keys[randInt(0, 2)];

    }

    private static int randInt(int min, int max) {

        Random rand = new Random();

        // nextInt(max - min + 1) yields 0 to max - min, so randInt(0, 2) gives 0, 1 or 2, one per
        // array slot.
        int randomNum = rand.nextInt((max - min) + 1) + min;

        return randomNum;
    }

}
