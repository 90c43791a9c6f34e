/*
 * Wraps the app's default SharedPreferences with typed load and save calls keyed by a string.
 * Loads return 0, an empty string or false when a key is absent, and each save commits at once.
 */
package com.beldario.appid1012.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Set;

public class MyPreferencesManager {

    SharedPreferences settings;
    Context context;
    /**
     * One editor created in the constructor serves every save; earlier changes are already
     * committed, so each save commits only its own change.
     */
    SharedPreferences.Editor editor;

    public MyPreferencesManager (Context context) {
        this.context = context;
        settings = PreferenceManager.getDefaultSharedPreferences(this.context);
        editor = settings.edit();
    }

    public  float loadFloatPreferences(String preference){
        return settings.getFloat(preference, 0);
    }

    public void saveFloatPreferences (String preference,  float value) {
        // commit writes synchronously on the calling thread, and its boolean result is ignored.
        editor.putFloat(preference, value).commit();
    }

    public  String loadStringPreferences(String preference){
        return settings.getString(preference,"");
    }

    public void saveStringPreferences (String preference,  String value) {
        editor.putString(preference, value).commit();
    }

    public boolean loadBooleanPreferences (String preference){
        return settings.getBoolean(preference, false);
    }

    public void saveBooleanPreferences (String preference,  boolean value) {
        editor.putBoolean(preference, value).commit();
    }

    public  long loadLongPreferences(String preference){
        return settings.getLong(preference,0);
    }

    public void saveLongPreferences (String preference, long value) {
        editor.putLong(preference, value).commit();
    }

    public  int loadIntPreferences(String preference){
        return settings.getInt(preference,0);
    }

    public void saveIntPreferences (String preference, int value) {
        editor.putInt(preference, value).commit();
    }

    public void saveStringSet (String preference, Set<String> value) {
        // String sets need API 11 (Honeycomb); on older devices the save does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            editor.putStringSet(preference, value).commit();
        }
    }
    public  Set<String>  loadStringSet(String preference){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // An absent key gives null, the same as on older devices, so callers must handle null.
            return settings.getStringSet(preference, null);
        }
        else {
            return null;
        }
    }



}
