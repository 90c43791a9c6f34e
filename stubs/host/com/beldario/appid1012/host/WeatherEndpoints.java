/*
 * Stands in for the weather service of the main menu's weather line (weather.example, which can't
 * be had here): answers {"temperature", "description"} of the station in stubs/data/weather.json
 * nearest to the point asked (lat, lng), the description in the language asked, else in English.
 */
package com.beldario.appid1012.host;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.nio.charset.StandardCharsets;

public class WeatherEndpoints {

    static void register(LocalServer server) {
        server.route("weather.example/api.php", request -> {
            if (!"getWeather".equals(request.param("action"))) {
                return new LocalServer.Response(404, "text/plain", "no such action".getBytes(StandardCharsets.UTF_8));
            }
            double lat = Double.parseDouble(request.param("lat"));
            double lng = Double.parseDouble(request.param("lng"));
            JSONArray stations;
            try {
                stations = (JSONArray) new JSONParser().parse(LocalServer.data("weather.json"));
            } catch (org.json.simple.parser.ParseException e) {
                throw new java.io.IOException(e);
            }
            JSONObject nearest = null;
            double best = Double.MAX_VALUE;
            for (Object item : stations) {
                JSONObject station = (JSONObject) item;
                double dLat = ((Number) station.get("latitude")).doubleValue() - lat;
                double dLng = (((Number) station.get("longitude")).doubleValue() - lng) * Math.cos(Math.toRadians(lat));
                if (dLat * dLat + dLng * dLng < best) {
                    best = dLat * dLat + dLng * dLng;
                    nearest = station;
                }
            }
            JSONObject descriptions = (JSONObject) nearest.get("description");
            Object description = descriptions.get(request.param("lang"));
            JSONObject answer = new JSONObject();
            answer.put("temperature", nearest.get("temperature"));
            answer.put("description", description != null ? description : descriptions.get("en"));
            return LocalServer.Response.json(answer.toJSONString());
        });
    }
}
