/*
 * Bridges Retrofit's URL-connection client to OkHttp: each request's URL is opened through an
 * OkUrlFactory wrapping one OkHttpClient, so Retrofit receives an HttpURLConnection backed by
 * OkHttp. The no-argument constructor supplies a client with fixed timeouts.
 */
package com.beldario.appid1012.network;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import retrofit.client.Request;
import retrofit.client.UrlConnectionClient;

public class CustomClient extends UrlConnectionClient {
    /**
     * Built once in the constructor and reused for every connection this client opens.
     */
    private final OkUrlFactory okUrlFactory;

    public CustomClient() {
        this(generateDefaultOkHttp());
    }

    public CustomClient(OkHttpClient okHttpClient) {
        okUrlFactory = new OkUrlFactory(okHttpClient);
    }

    @Override
    protected HttpURLConnection openConnection(Request request) throws IOException {
        return okUrlFactory.open(new URL(request.getUrl()));
    }

    /**
     * Used only by the no-argument constructor; a caller-supplied client keeps its own settings.
     */
    private static OkHttpClient generateDefaultOkHttp() {
        OkHttpClient client = new OkHttpClient();
        // Both timeouts are 6000 ms.
        client.setConnectTimeout(6000L, TimeUnit.MILLISECONDS);
        client.setReadTimeout(6000L, TimeUnit.MILLISECONDS);
        return client;
    }
}
