/*
 * Stand-in for the guide routes server, which can't be had here: api.example lists the published
 * routes and routes.example takes a user's route. One store behind both hosts, started from
 * stubs/data/routes.json: a route posted (the form field json: title, description, points) is kept
 * under the language and app id of its address, and the list answers the routes of the language
 * and app id asked for (a route without them, like the starting ones, is listed for every one).
 */
package com.beldario.appid1012.host;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class RouteEndpoints {

    static void register(LocalServer server) {
        JSONArray store;
        try {
            store = (JSONArray) new JSONParser().parse(LocalServer.data("routes.json"));
        } catch (IOException | ParseException e) {
            throw new IllegalStateException(e);
        }
        // GET /gid/api/getList/lang/<lang>/appId/<app id>
        server.route("api.example/gid/api/getList/", request -> {
            JSONObject asked = pathParams(request.path);
            JSONArray found = new JSONArray();
            synchronized (store) {
                for (Object route : store) {
                    if (isFor((JSONObject) route, asked, "lang") && isFor((JSONObject) route, asked, "appId")) {
                        found.add(route);
                    }
                }
            }
            return LocalServer.Response.json(found.toJSONString());
        });
        // POST /gid/api/saveNewRouter/lang/<lang>/appId/<app id>, form field json
        server.route("routes.example/gid/api/saveNewRouter/", request -> {
            Object route = null;
            try {
                route = new JSONParser().parse(String.valueOf(request.param("json")));
            } catch (ParseException e) {
                // answered below as a bad request
            }
            if (!(route instanceof JSONObject) || ((JSONObject) route).get("title") == null
                    || !(((JSONObject) route).get("points") instanceof JSONArray)) {
                return new LocalServer.Response(400, "text/plain", "no route in the field json".getBytes(StandardCharsets.UTF_8));
            }
            ((JSONObject) route).putAll(pathParams(request.path));
            synchronized (store) {
                store.add(route);
            }
            return LocalServer.Response.json("{\"status\":\"ok\"}");
        });
    }

    /** The lang and appId of an address such as .../getList/lang/en/appId/1012. */
    @SuppressWarnings("unchecked")
    private static JSONObject pathParams(String path) {
        JSONObject params = new JSONObject();
        String[] parts = path.split("/");
        for (int i = 0; i + 1 < parts.length; i++) {
            if (parts[i].equals("lang") || parts[i].equals("appId")) {
                params.put(parts[i], parts[i + 1]);
            }
        }
        return params;
    }

    private static boolean isFor(JSONObject route, JSONObject asked, String key) {
        return route.get(key) == null || route.get(key).equals(asked.get(key));
    }
}
