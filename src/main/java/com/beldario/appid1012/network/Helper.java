/*
 * Reads a Retrofit response body as a String through StringConverter, logging each intermediate
 * object. The result is null when the response is null, when it has no body, or when conversion
 * fails.
 */
package com.beldario.appid1012.network;

import android.util.Log;

import retrofit.client.Response;
import retrofit.converter.ConversionException;
import retrofit.mime.TypedInput;

public class Helper {
    static final String LOG_TAG = "Network Helper";

    public String getMyBodyString(Response response) {
        String body = null;
        if (response != null) {
            Log.d(LOG_TAG, "response = " + response);
            StringConverter stringConverter;
            try {
                stringConverter = new StringConverter();
                Log.d(LOG_TAG, "stringConverter = " + stringConverter);
                TypedInput typedInput = response.getBody();
                Log.d(LOG_TAG, "typedInput = " + typedInput);
                if(typedInput != null) {
                    // The converter's result is cast to String, so the method's return is whatever
                    // text the converter produced.
                    body = (String) stringConverter.fromBody(typedInput);
                    Log.d(LOG_TAG, "body = " + body);
                }
            } catch (ConversionException e) {
                // The failure is logged and swallowed, leaving body as null for the caller.
                Log.d(LOG_TAG, "ConversionException");
            }
        }
        return body;
    }
}
