package com.beldario.appid1012.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Set;

/**
 * Wraps the default SharedPreferences. A missing key loads as 0, false or an empty string, so an
 * unset value cannot be told apart from a stored default.
 */
public class MyPreferencesManager {

    SharedPreferences settings;
    Context context;
    SharedPreferences.Editor editor;

    public MyPreferencesManager (Context context) {
        this.context = context;
        settings = PreferenceManager.getDefaultSharedPreferences(this.context);
        // One editor is shared by all save calls. Each save commits at once and synchronously, so
        // it blocks the calling thread on disk I/O.
        editor = settings.edit();
    }

    public  float loadFloatPreferences(String whatNeedPreference){
        return settings.getFloat(whatNeedPreference, 0);
    }

    public void saveFloatPreferences (String preference,  float floatPreferenceString) {
        editor.putFloat(preference, floatPreferenceString).commit();
    }

    public  String loadStringPreferences(String whatNeedPreference){
        return settings.getString(whatNeedPreference,"");
    }

    public void saveStringPreferences (String preference,  String stringPreferenceString) {
        editor.putString(preference, stringPreferenceString).commit();
    }

    public boolean loadBooleanPreferences (String whatNeedPreference){
        return settings.getBoolean(whatNeedPreference, false);
    }

    public void saveBooleanPreferences (String preference,  boolean booleanPreferenceString) {
        editor.putBoolean(preference, booleanPreferenceString).commit();
    }

    public  long loadLongPreferences(String whatNeedPreference){
        return settings.getLong(whatNeedPreference,0);
    }

    public void saveLongPreferences (String preference, long longPreferenceString) {
        editor.putLong(preference, longPreferenceString).commit();
    }

    public  int loadIntPreferences(String whatNeedPreference){
        return settings.getInt(whatNeedPreference,0);
    }

    public void saveIntPreferences (String preference, int intPreferenceString) {
        editor.putInt(preference, intPreferenceString).commit();
    }

    /**
     * Below API 11 the set is silently not saved, and loadStringSet returns null. On newer APIs
     * null also means the key is absent.
     */
    public void saveStringSet (String preference, Set<String> intPreferenceString) {
        if (Build.VERSION.SDK_INT >= 11) {
            editor.putStringSet(preference, intPreferenceString).commit();
        }
    }
    public  Set<String>  loadStringSet(String whatNeedPreference){
        if (Build.VERSION.SDK_INT >= 11) {
            return settings.getStringSet(whatNeedPreference, null);
        }
        else {
            return null;
        }
    }



}
