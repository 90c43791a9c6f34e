/*
 * Turns a geocoding JSON reply into AddressItem objects using Gson's tree API. Only the first
 * entry of "resourceSets" is read; each object in its "resources" array becomes one item, with the
 * address taken from "name" and the position from "point.coordinates". Null or empty input and
 * malformed JSON give null, while a reply lacking the expected arrays gives an empty list.
 */
package com.beldario.appid1012.network.address_search;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.beldario.appid1012.map_module.search.AddressItem;

import java.util.ArrayList;

public final class BingResultParser {

    final String LOG_TAG = "BingRequestListener";

    public ArrayList<AddressItem> parseBingAddress(String result) {
        // Null or empty text returns null rather than an empty list.
        if (result == null || result.equals("")) {
            return null;
        }
            ArrayList<AddressItem> addressItems = new ArrayList<> ();
            JsonParser parser = new JsonParser();
            JsonElement element = null;
            try {
                element = parser.parse(result);
            } catch (JsonSyntaxException e) {
                // Malformed JSON is reported the same way as no input, with null.
                return null;
            }
            JsonObject json = element.getAsJsonObject();
            if (json != null) {
                Log.d(LOG_TAG, "json= " + json);
                JsonArray resourceSets = json.getAsJsonArray("resourceSets");
                if (resourceSets != null && resourceSets.size() > 0) {
                    // Later resource sets, if any, are ignored.
                    JsonObject resourceSet = resourceSets.get(0).getAsJsonObject();
                    if (resourceSet != null) {
                        JsonArray resources = resourceSet.getAsJsonArray("resources");
                        if (resources != null && resources.size() > 0) {
                            addressItems = new ArrayList<> ();
                            for (int i = 0; i < resources.size(); i++) {
                                AddressItem addressItem = new AddressItem();
                                JsonObject jsonResource = resources.get(i).getAsJsonObject();
                                JsonElement jsonFormattedAddress = jsonResource.get("name");
                                addressItem.setAddress(jsonFormattedAddress.getAsString());
                                JsonObject jsonPoint = jsonResource.getAsJsonObject("point");
                                if (jsonPoint != null) {
                                    JsonArray jsonCoordinates = jsonPoint.getAsJsonArray("coordinates");
                                    // Fewer than two numbers leaves the item's coordinates unset,
                                    // but the item is still added with its address.
                                    if (jsonCoordinates != null && jsonCoordinates.size() > 1) {
                                        // Index 0 is stored as latitude and index 1 as longitude,
                                        // e.g. [52.5, 13.4] gives latitude 52.5 and longitude
                                        // 13.4.
                                        double latitude = jsonCoordinates.get(0).getAsDouble();
                                        double longitude = jsonCoordinates.get(1).getAsDouble();
                                        addressItem.setLatitude(latitude);
                                        addressItem.setLongitude(longitude);
                                    }
                                }
                                addressItems.add(addressItem);
                            }
                        }
                    }
                }
            }
            return addressItems;
    }
}
