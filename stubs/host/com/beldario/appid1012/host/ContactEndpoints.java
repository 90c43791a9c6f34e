/*
 * Stands in for the company catalogue's contact API (POST api.company.example/contactUs/api/contactSender
 * with the form fields name, email, app_id and lang, over TLS), where "add your company" sends its request.
 * It stores each message that has a name and an email and answers 200 with a small JSON status;
 * a message without either is refused with 400.
 */
package com.beldario.appid1012.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ContactEndpoints {

    /** The messages stored, each with its form fields. */
    public static final List<Map<String, String>> messages = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    static void register(LocalServer server) {
        server.route("api.company.example/contactUs/api/contactSender", request -> {
            Map<String, String> message = new LinkedHashMap<>();
            for (String field : new String[] {"name", "email", "app_id", "lang"}) {
                message.put(field, request.param(field));
            }
            if (!"POST".equals(request.method) || isEmpty(message.get("name")) || isEmpty(message.get("email"))) {
                return new LocalServer.Response(400, "application/json", "{\"status\":\"error\"}".getBytes("UTF-8"));
            }
            messages.add(message);
            return LocalServer.Response.json("{\"status\":\"ok\",\"id\":" + messages.size() + "}");
        });
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
