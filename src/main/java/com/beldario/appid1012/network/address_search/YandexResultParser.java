/*
 * Extracts address candidates from a geocoder JSON reply by walking response, GeoObjectCollection
 * and featureMember by hand with Gson's tree API. Each featureMember entry's GeoObject becomes one
 * AddressItem: the address comes from metaDataProperty.GeocoderMetaData.text and the position from
 * Point.pos, a space-separated text pair split character by character. Null or empty input and
 * malformed JSON give null, while a reply lacking the expected containers gives an empty list.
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

public class YandexResultParser {

    final String LOG_TAG = "YandexResultParser";


    public ArrayList<AddressItem> parseYandexAddress(String result) {
        // Null or empty text returns null, distinct from the empty list returned for a reply
        // without results.
        if (result == null || result.equals("")) {
            return null;
        }
        ArrayList<AddressItem> addressItems = new ArrayList<> ();
        JsonParser parser = new JsonParser();
        JsonElement element = null;
        try {
            element = parser.parse(result);
        } catch (JsonSyntaxException e) {
            // Malformed JSON yields null, the same as no input.
            return null;
        }
        JsonObject json = element.getAsJsonObject();
        if (json != null) {
            Log.d(LOG_TAG, "json= " + json);
            JsonObject jsonResponse = json.getAsJsonObject("response");
            if (jsonResponse != null) {
                JsonObject jsonGeoObjectCollection = jsonResponse.getAsJsonObject("GeoObjectCollection");
                if (jsonGeoObjectCollection != null) {
                    JsonArray jsonFeatureMember = jsonGeoObjectCollection.getAsJsonArray("featureMember");
                    if (jsonFeatureMember != null) {
                        addressItems = new ArrayList<>();
                        // Each entry yields one item, so the list order follows the featureMember
                        // array.
                        for (int i = 0; i < jsonFeatureMember.size(); i++) {
                            JsonObject jsonFeatureMemberItem = jsonFeatureMember.get(i).getAsJsonObject();
                            if (jsonFeatureMemberItem != null) {
                                JsonObject jsonGeoObject = jsonFeatureMemberItem.get("GeoObject").getAsJsonObject();
                                if (jsonGeoObject != null) {
                                    // The item is added below even when no address or position was
                                    // found for it.
                                    AddressItem addressItem = new AddressItem();
                                    JsonObject jsonMetaDataProperty =jsonGeoObject.get("metaDataProperty").getAsJsonObject();
                                    if (jsonMetaDataProperty != null) {
                                        JsonObject jsonGeocoderMetaData =jsonMetaDataProperty.get("GeocoderMetaData").getAsJsonObject();
                                        if (jsonGeocoderMetaData != null) {
                                            JsonElement jsonText = jsonGeocoderMetaData.get("text");
                                            addressItem.setAddress(jsonText.getAsString());
                                        }
                                    }
                                    JsonObject jsonPoint = jsonGeoObject.getAsJsonObject("Point");
                                    if (jsonPoint != null) {
                                            // Position is kept as text here and split by hand
                                            // below rather than read as numbers.
                                            String position = jsonPoint.get("pos").getAsString();
                                            if (position != null) {
                                                // "pos" holds "longitude latitude" separated by a space
                                                String longitudeText = "";
                                                String latitudeText = "";
                                                // Characters before the first space go to
                                                // longitudeText and all later non-space characters
                                                // to latitudeText, e.g. "37.61 55.75" gives
                                                // longitude 37.61 and latitude 55.75.
                                                boolean isAfterSpace = false;
                                                for (int charIndex = 0; charIndex < position.length(); charIndex++) {
                                                    char ch = position.charAt(charIndex);
                                                    // Every space is dropped, so "1 2 3" gives longitude
                                                    // "1" and latitude "23".
                                                    if (ch == ' ') {
                                                        isAfterSpace = true;
                                                        continue;
                                                    }
                                                    if (!isAfterSpace) {
                                                        longitudeText += ch;
                                                    } else {
                                                        latitudeText += ch;
                                                    }
                                                }
                                                Log.d(LOG_TAG, "longitudeString= " + longitudeText);
                                                Log.d(LOG_TAG, "latitudeString= " + latitudeText);
                                                double latitude = 0.0;
                                                // Without a space latitudeText stays empty,
                                                // parseDouble throws, and latitude stays 0.0.
                                                try {
                                                    latitude = Double.parseDouble(latitudeText);
                                                } catch (NumberFormatException e) {
                                                }
                                                double longitude = 0.0;
                                                // Each coordinate is parsed separately, so one
                                                // failing does not zero the other.
                                                try {
                                                    longitude = Double.parseDouble(longitudeText);
                                                } catch (NumberFormatException e) {
                                                }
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
            }
        }
        return addressItems;
    }
}
