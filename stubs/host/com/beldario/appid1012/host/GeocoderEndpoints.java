/*
 * Stands in for the two online geocoders of the address searches: Bing Maps Locations
 * (dev.virtualearth.net/REST/v1/Locations/?query=..&maxResults=..) and the Yandex geocoder
 * (geocode-maps.yandex.ru/1.x/?geocode=..&format=json&results=..). Both search the small address
 * table stubs/data/addresses.json: an address scores one for each word of the query that begins
 * one of its words; those that score are answered best first, as many as the request asks for, in
 * each service's JSON (Bing: resourceSets[0].resources[i] with name and point.coordinates
 * [lat, lng]; Yandex: response.GeoObjectCollection.featureMember[i].GeoObject with
 * metaDataProperty.GeocoderMetaData.text and Point.pos "lng lat").
 */
package com.beldario.appid1012.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class GeocoderEndpoints {

    static void register(LocalServer server) {
        server.route("dev.virtualearth.net/REST/v1/Locations", request -> {
            JsonArray resources = new JsonArray();
            for (JsonObject address : find(request.param("query"), request.param("maxResults"))) {
                JsonObject point = new JsonObject();
                point.addProperty("type", "Point");
                point.add("coordinates", new JsonArray());
                point.getAsJsonArray("coordinates").add(address.get("latitude"));
                point.getAsJsonArray("coordinates").add(address.get("longitude"));
                JsonObject resource = new JsonObject();
                resource.add("name", address.get("address"));
                resource.add("point", point);
                resources.add(resource);
            }
            JsonObject set = new JsonObject();
            set.addProperty("estimatedTotal", resources.size());
            set.add("resources", resources);
            JsonObject answer = new JsonObject();
            answer.add("resourceSets", new JsonArray());
            answer.getAsJsonArray("resourceSets").add(set);
            answer.addProperty("statusCode", 200);
            return LocalServer.Response.json(answer.toString());
        });
        server.route("geocode-maps.yandex.ru/1.x/", request -> {
            JsonArray members = new JsonArray();
            for (JsonObject address : find(request.param("geocode"), request.param("results"))) {
                JsonObject meta = new JsonObject();
                meta.add("GeocoderMetaData", new JsonObject());
                meta.getAsJsonObject("GeocoderMetaData").add("text", address.get("address"));
                JsonObject geoObject = new JsonObject();
                geoObject.add("metaDataProperty", meta);
                geoObject.add("Point", new JsonObject());
                geoObject.getAsJsonObject("Point").addProperty("pos", address.get("longitude") + " " + address.get("latitude"));
                JsonObject member = new JsonObject();
                member.add("GeoObject", geoObject);
                members.add(member);
            }
            JsonObject collection = new JsonObject();
            collection.add("featureMember", members);
            JsonObject answer = new JsonObject();
            answer.add("response", new JsonObject());
            answer.getAsJsonObject("response").add("GeoObjectCollection", collection);
            return LocalServer.Response.json(answer.toString());
        });
    }

    /** The addresses that match the query's words, best first, at most limit of them. */
    static List<JsonObject> find(String query, String limit) throws IOException {
        List<String> words = Arrays.asList(normal(query).split(" "));
        List<JsonObject> found = new ArrayList<>();
        List<Integer> scores = new ArrayList<>();
        String text = LocalServer.data("addresses.json");
        for (JsonElement element : new JsonParser().parse(text).getAsJsonArray()) {
            JsonObject address = element.getAsJsonObject();
            int score = 0;
            for (String word : words) {
                if (!word.isEmpty() && (" " + normal(address.get("address").getAsString())).contains(" " + word)) {
                    score++;
                }
            }
            int at = 0;
            while (at < scores.size() && scores.get(at) >= score) {
                at++;
            }
            if (score > 0) {
                found.add(at, address);
                scores.add(at, score);
            }
        }
        int max = limit == null ? found.size() : Math.min(found.size(), Integer.parseInt(limit));
        return found.subList(0, max);
    }

    /** Lower case, words separated by single spaces. */
    private static String normal(String text) {
        return text == null ? "" : text.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }
}
