/*
 * Stands in for the offers service of the daily reminder (https://coupons.example/api.php?action=
 * invitation&lang=..&appId=..&launchCounter=..&version=2[&userStatus=all|tourist|resident]
 * [&startDate=yyyy-MM-dd&endDate=yyyy-MM-dd], reached over TLS through the proxy): answers the JSON
 * array of the offers in stubs/data/offers.json meant for the status asked ("for": all, tourist or
 * resident; userStatus=all or none takes every offer) whose period (valid_from..valid_until, open
 * where missing) overlaps the trip asked, or, without a trip, has not ended.
 */
package com.beldario.appid1012.host;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;

public class OfferEndpoints {

    static void register(LocalServer server) {
        server.route("coupons.example/api.php", request -> {
            if (!"invitation".equals(request.param("action"))) {
                return new LocalServer.Response(404, "text/plain", "no such action".getBytes(StandardCharsets.UTF_8));
            }
            String status = request.param("userStatus");
            String from = request.param("startDate") != null ? request.param("startDate") : LocalDate.now().toString();
            String until = request.param("endDate") != null ? request.param("endDate") : "9999-12-31";
            JSONArray offers;
            try {
                offers = (JSONArray) new JSONParser().parse(LocalServer.data("offers.json"));
            } catch (org.json.simple.parser.ParseException e) {
                throw new IOException(e);
            }
            JSONArray answer = new JSONArray();
            for (Object item : offers) {
                JSONObject offer = (JSONObject) item;
                Object meantFor = offer.get("for");
                boolean forStatus = status == null || status.equals("all") || meantFor == null
                        || meantFor.equals("all") || meantFor.equals(status);
                // dates as yyyy-MM-dd compare as text
                boolean inPeriod = (offer.get("valid_from") == null || offer.get("valid_from").toString().compareTo(until) <= 0)
                        && (offer.get("valid_until") == null || offer.get("valid_until").toString().compareTo(from) >= 0);
                if (forStatus && inPeriod) {
                    answer.add(offer);
                }
            }
            return LocalServer.Response.json(answer.toJSONString());
        });
    }
}
