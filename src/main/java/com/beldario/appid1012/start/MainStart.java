/*
 * Launch screen with no layout that picks the first activity from stored database state and then
 * finishes. An empty stored hash also schedules the next-day alarm. An up-to-date database goes
 * straight to the offline map; otherwise StartActivity opens.
 */
package com.beldario.appid1012.start;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.beldario.appid1012.helper.MyPreferencesManager;
import com.beldario.appid1012.helper.Settings;
import com.beldario.appid1012.map_module.easymap.EasyMapActivity;
import com.beldario.appid1012.notifications.AlarmHelper;

public class MainStart extends Activity {

    final String tag = "MainStart";
    MyPreferencesManager preferences;

    /**
     * True only for a non-empty hash with is_db_need_update at 0, both written by
     * CopyDatabaseService; hash "abc" with flag 1 gives false and leads to StartActivity.
     */
    private boolean isDbUpToDate(String hash){
        int isDbNeedUpdate = preferences.loadIntPreferences("is_db_need_update");
        return !hash.equals("") && isDbNeedUpdate == 0;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = new MyPreferencesManager(this);

        String hashKey = "sqlite_hash_" + new Settings().getAppId(this);
        String hash = preferences.loadStringPreferences(hashKey);

        Intent intent;
        if(hash.equals("")){
            new AlarmHelper(this).scheduleNextDay();
        }
        if(isDbUpToDate(hash)){
            intent = new Intent(this, EasyMapActivity.class);
            intent.putExtra("is_need_start_activity", true);
            intent.putExtra("map_trigger", "offline_map");
        } else {
            intent = new Intent(this, StartActivity.class);
            intent.putExtra("is_need_easymap_activity", true);
        }
        startActivity(intent);
        // Finishing keeps this dispatcher out of the back stack.
        finish();
    }

    @Override
    public void onResume(){
        super.onResume();
        Log.d(tag, "on Resume");
    }
}
