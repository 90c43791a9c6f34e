/*
 * The endpoints of the local server (LocalServer): each stands in for one of the app's servers or
 * for an outside web service that can't be had here, and answers from the data files in
 * stubs/data/ (and the app's own assets, for the files the app also ships).
 */
package com.beldario.appid1012.host;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public class Endpoints {

    /** A local server with every endpoint the app calls. */
    public static LocalServer server() {
        LocalServer server = new LocalServer();
        // the main JSON: menu, settings and the database's hash, size and address; with
        // -Dmainjson=update (read at each request) it names the newer database main.sqlite; with
        // -Dmainjson=account the guide's editors publish account version 2 once a start has
        // fetched version 1 (main_json_account.json: the same, with the newer account_version);
        // action=getGallery: the guide's gallery
        AtomicInteger mainJsonRequests = new AtomicInteger();
        server.route("api.portal.example/api.php", request -> {
            if ("getGallery".equals(request.param("action"))) {
                return gallery();
            }
            boolean later = mainJsonRequests.getAndIncrement() > 0;
            String mode = System.getProperty("mainjson", "");
            return LocalServer.Response.file(new File(LocalServer.DATA, mode.equals("update") ? "main_json_update.json"
                    : mode.equals("account") && later ? "main_json_account.json" : "main_json.json"), "application/json");
        });
        // downloads named by the main JSON: the main database and the offline map
        server.route("api.portal.example/files/", request -> {
            String name = new File(request.path).getName();
            File file = new File(LocalServer.DATA, name);
            return LocalServer.Response.file(file.isFile() ? file : new File("src/main/assets", name), "application/octet-stream");
        });
        // pictures (banner, menu icons, place photos) and each place's details (gallery, ratings)
        server.route("api.portal.example/images/", request ->
                LocalServer.Response.file(new File(LocalServer.DATA, request.path), "image/png"));
        server.route("api.portal.example/place/", request ->
                LocalServer.Response.file(new File(LocalServer.DATA, request.path), "application/json"));
        // the other regions' apps, for the region chooser and the other-maps panel
        server.route("relations.example/appsRelations/api/getList/", request ->
                LocalServer.Response.file(new File(LocalServer.DATA, "relations.json"), "application/json"));
        // the geocoders of the address search and the company catalogue's contact form
        GeocoderEndpoints.register(server);
        ContactEndpoints.register(server);
        // the weather of the main menu
        WeatherEndpoints.register(server);
        // the guide routes: one store behind the list and the upload
        RouteEndpoints.register(server);
        // the offers of the daily reminder (over TLS)
        OfferEndpoints.register(server);
        return server;
    }

    /** {"gallery": [...]}: the photos of every place in stubs/data/place/, in the order of the places' ids. */
    static LocalServer.Response gallery() throws IOException {
        File[] places = new File(LocalServer.DATA, "place").listFiles();
        Arrays.sort(places);
        JSONArray gallery = new JSONArray();
        for (File place : places) {
            try {
                JSONObject data = (JSONObject) new JSONParser().parse(LocalServer.data("place/" + place.getName()));
                gallery.addAll((JSONArray) data.get("gallery"));
            } catch (ParseException e) {
                throw new IOException(e);
            }
        }
        JSONObject answer = new JSONObject();
        answer.put("gallery", gallery);
        return LocalServer.Response.json(answer.toJSONString());
    }
}
