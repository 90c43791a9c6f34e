/*
 * AsyncTask that downloads the given url off the main thread and passes the body to the owning
 * InvitationService. downloadBody returns the body only when the response's isSuccessful() check is true, and
 * null otherwise or on IOException. handleResponse parses a non-null body and saves it, or logs a
 * network error.
 */
package com.beldario.appid1012.invitation;

import android.os.AsyncTask;
import android.util.Log;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

class InvitationService$1 extends AsyncTask {

    final InvitationService service;
    final String url;

    InvitationService$1(InvitationService service, String url) {
        super();
        this.service = service;
        this.url = url;
    }

    protected String downloadBody(Void... params) {
        try {
            OkHttpClient okHttpClient = new OkHttpClient();
            Response okHttpResponse = okHttpClient.newCall(new Request.Builder().url(url).build()).execute();
            String responseBody = okHttpResponse.body().string();
            if (okHttpResponse.isSuccessful()) {
                return responseBody;
            } else {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
    }

    protected void handleResponse(String body) {
        if (body != null) {
            Object response = service.parseJson(body);
            if (response != null) {
                service.saveInvitations(response);
            }
        } else {
            Log.d("InvitationService", "Network error");
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return this.downloadBody((Void[]) params);
    }


    @Override
    protected void onPostExecute(Object result) {
        // Runs after doInBackground, on the thread AsyncTask posts results to, so saveInvitations
        // runs there too.
        this.handleResponse((String) result);
    }
}
