/*
 * Holds app-wide constants and a few instance helpers that build a URL and database file names
 * from them. The constants are server base URLs, an app ID, purchase SKUs, analytics and ad keys,
 * and feature flags. getCenterMenuUrl joins MAIN_URL2, CENTER_MENU and ID. getDbFileName looks in
 * the app's database directory for main<appId>.sqlite; when that file is missing it logs two
 * Flurry events and builds the name from an app ID stored in preferences instead. The instance
 * methods keep no state, so callers create a Settings whenever they need one.
 */
package com.beldario.appid1012.helper;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Settings {

    public static final boolean SHOW_OFFLINE_MAP = true;


    public static final String ID ="1012";
    public static final boolean isUserCanChangeId = false;
    public static final boolean isEasyMap = true;

    public static final String MAIN_URL = "http://portal.example";
    public static final String MAIN_URL2 = "http://api.portal.example";
    /**
     * The language is read from Locale.getDefault() once, when the class is initialised, so a
     * later locale change is not reflected until the process restarts. The query ends with appId=,
     * so an ID must be appended, as getCenterMenuUrl does.
     */
    public static final String CENTER_MENU = "/api.php?action=getMainMenuV2&lang="+Locale.getDefault().getLanguage()+"&appId=";

    /**
     * ID is a compile-time constant, so with ID "1012" this is offline_map_access1012;
     * MAP_SKU_SALE carries no ID suffix.
     */
    public static final String MAP_SKU = "offline_map_access"+ID;
    public static final String MAP_SKU_SALE = "offline_map_access_sale";

    public static final String ADMOB_FOR_MAP = "YOUR_ADMOB_UNIT_ID_MAP";
    public static final String APP_RELATIONS = "/appsRelations/api/getList/module/35561/v/"+"1/";

    //FLURRY
    public static final String FLURRY_GUIDE = "YOUR_FLURRY_KEY_GUIDE";
    public static final String FLURRY_GUIDE_SEPARATE = "YOUR_FLURRY_KEY_GUIDE_SEPARATE";
    public static final String FLURRY_OFFLINE_MAPS = "YOUR_FLURRY_KEY_OFFLINE_MAPS";

    public static final String ANALYTICS_FOR_EASYMAP = "UA-XXXXXXXX-2";
    public static final String ANALYTICS_FOR_GUIDE = "UA-XXXXXXXX-3";
    public static final String ANALYTICS_FOR_SERVICES = "UA-XXXXXXXX-4";
    public static final String ANALYTICS_FOR_REMINDERS = "UA-XXXXXXXX-5";
    public static final String ANALYTICS_FOR_SHOW_COMPANY_INFO = "UA-XXXXXXXX-6";
    public static final String ANALYTICS_FOR_TOURISTS = "UA-XXXXXXXX-7";
    public static final String ANALYTICS_FOR_RESIDENTS = "UA-XXXXXXXX-8";
    public static final String ANALYTICS_FOR_TOURISTS_WITH_DATE = "UA-XXXXXXXX-9";
    public static final String ANALYTICS_FOR_REMINDERS_CITY_GUIDES = "UA-XXXXXXXX-10";
    public static final String ANALYTICS_FOR_SEPARATE_GUIDE = "UA-XXXXXXXX-11";

    public static final boolean isLoadImagesFromWeb = true;


    public static final int USER_DB_VERSION = 5;

    public String getCenterMenuUrl(Context context) {
        return MAIN_URL2+CENTER_MENU+ID;
    }

    /**
     * Always returns ID; the context is not consulted.
     */
    public String getAppId(Context context) {
        String id = ID; //defaultId

        return id;
    }

    /**
     * Returns a bare file name, not a path, and sType only appears in the logged event text.
     */
    public String getDbFileName(Context context, String sType) {

        String oldDB = "user_db.sqlite";
        // The path of user_db.sqlite is requested only to learn the database directory; that file
        // need not exist.
        File f = context.getDatabasePath(oldDB);
        String dir = f.getParent();
        String appId = getAppId(context);

        String filename = dir+"/main"+appId+".sqlite";
        File dbfile = new File(filename);

        String newDbName;
        // When the file is present, for example main1012.sqlite, its name is returned unchanged.
        if (dbfile.exists()) {
            newDbName = "main"+appId+".sqlite";
        } else {


            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("newDbName isn't exist", "appId = " + appId + ", type = " + sType);
            com.flurry.android.FlurryAgent.logEvent("db manage", parameters);

            MyPreferencesManager myPreferencesManager = new MyPreferencesManager(context);
            // Fallback to the APP_ID preference. Both events go under the same Flurry event name
            // "db manage" with different keys, so the constant ID and the stored ID can be told
            // apart.
            String realAppId = myPreferencesManager.loadStringPreferences("APP_ID");

            Map<String, String> storedIdParameters = new HashMap<String, String>();
            storedIdParameters.put("newDbName isn't exist 2", "appId = " + realAppId + ", type = " + sType);
            com.flurry.android.FlurryAgent.logEvent("db manage", storedIdParameters);

            newDbName = "main"+realAppId+".sqlite";
        }

        return newDbName;
    }

    /**
     * Unlike getDbFileName, this builds the name from ID without touching the file system, for
     * example main1012.sqlite.
     */
    public String getDbFileNameIfDbNotExisting(Context context) {
        String appId = getAppId(context);

        String filename = "main"+appId+".sqlite";
        return filename;
    }

}
