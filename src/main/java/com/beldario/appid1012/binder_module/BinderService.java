/*
 * Downloads the related-apps list and saves it as relations.json in the files directory, where
 * BindHelper reads it. Each handled intent asks the server only when that file is absent. The
 * request is enqueued asynchronously, so onHandleIntent returns before the answer arrives. The
 * file is then written from OkHttp's callback thread.
 */
package com.beldario.appid1012.binder_module;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.Callback;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

public class BinderService extends IntentService {
    public BinderService() {
        super("BinderService");
    }

    private boolean hasRelationsFile() {
        String relationsPath = getFilesDir().getAbsolutePath() + "/relations.json";
        File relationsFile = new File(relationsPath);
        return relationsFile.exists();
    }

    private void fetchRelations() {
        OkHttpClient client = new OkHttpClient();
        // The lang parameter is the device's default language code, for example "de".
        Request request = new Request.Builder()
                .url("http://relations.example/appsRelations/api/getList/module/35561/v/1/?lang=" + Locale.getDefault().getLanguage())
                .build();


        // The timeout is set on the client before the call is made.
        client.setConnectTimeout(15, TimeUnit.SECONDS);

        client.newCall(request).enqueue(new Callback() {
            // Network failures are dropped silently; with no file written, the next handled intent
            // requests the list again.
            @Override public void onFailure(Request req, IOException err) {}

            @Override public void onResponse(Response response) throws IOException {
                // An error answer is not kept, so the next start asks again.
                if (!response.isSuccessful()) {
                    response.body().close();
                    return;
                }
                String result = response.body().string();
                String path = getFilesDir().getAbsolutePath() + "/relations.json";
                File relationsFile = new File(path);

                try {
                    // Writes the whole body, replacing any existing file, in the platform default
                    // encoding.
                    FileUtils.writeStringToFile(relationsFile, result);
                } catch (IOException e) {
                    // This callback runs on OkHttp's thread, which has no Looper, so the toast is
                    // shown from the main thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override public void run() {
                            Toast.makeText(BinderService.this, "Can't write to files directory", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!hasRelationsFile()) {
            fetchRelations();
        }
    }
}
