package com.beldario.appid1012.binder_module;

import android.app.IntentService;
import android.content.Intent;
import android.widget.Toast;

import com.b.a.af;
import com.b.a.ai;
import com.b.a.aj;
import com.b.a.al;
import com.b.a.l;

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
        String databasePath = getFilesDir().getAbsolutePath() + "/relations.json";
        File mapDatabaseFile = new File(databasePath);
        return mapDatabaseFile.exists();
    }

    private void fetchRelations() {
        af client = new af();
        ai request = new aj()
                .a("http://relations.example/appsRelations/api/getList/module/35561/v/1/?lang=" + Locale.getDefault().getLanguage())
                .a();


        client.a(15, TimeUnit.SECONDS);

        client.a(request).a(new l() {
            @Override public void a(ai req, IOException err) {}

            @Override public void a(al responce) throws IOException {
                String result = responce.h().f();
                String path = getFilesDir().getAbsolutePath() + "/relations.json";
                File cacheDB = new File(path);

                try {
                    FileUtils.writeStringToFile(cacheDB, result);
                } catch (IOException e) {
                    Toast.makeText(BinderService.this, "Can't write to files directory", Toast.LENGTH_LONG).show();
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
