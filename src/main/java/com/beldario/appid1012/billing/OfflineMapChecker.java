/*
 * Decides whether to prompt for buying the offline map, from preferences, a usage counter and a
 * marker file on external storage. createAlertFile writes the marker, and alertFileExists checks
 * for it. Both build the same path from the app id, so the two must stay in step.
 */
package com.beldario.appid1012.billing;

import android.content.Context;
import android.os.Environment;

import com.beldario.appid1012.helper.MyPreferencesManager;
import com.beldario.appid1012.helper.Settings;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.apache.commons.io.FileUtils;

public class OfflineMapChecker {

	/**
	 * Writes an empty marker file. Its presence, not its content, is what matters, and write
	 * failures are silently ignored.
	 */
	public void createAlertFile(Context context) {
		String appId = new Settings().getAppId(context);
		String externalStorageDirectory = Environment.getExternalStorageDirectory().toString();
		String mobotex = externalStorageDirectory + "/mobotex/alert_" + appId;
		try {
			FileUtils.writeStringToFile(new File(mobotex), "");
		} catch (IOException e) {
		}
	}

	/**
	 * Requires needsOfflinePurchase plus either a counter of at least 5 or the marker file. For
	 * example, a counter of 3 without the file gives false, and a counter of 5 gives true.
	 */
	public boolean shouldShowOfflinePrompt(Context context, MyPreferencesManager preferences) {
		boolean isAlertFileExist = alertFileExists(context);

		return needsOfflinePurchase(preferences)
				&& (preferences.loadIntPreferences("offline_map_show_calculate_counter") >= 5 || isAlertFileExist);
	}

	/**
	 * All four conditions must hold. The start language must be known and differ from the device
	 * language, and the map must not be marked free with "0".
	 */
	public boolean needsOfflinePurchase(MyPreferencesManager preferences) {
		int billingResult = preferences.loadIntPreferences("offline_map_access");//no show - there is the access
		String actualLanguage = preferences.loadStringPreferences("start_default_language");//no show - no this language
		String currentLanguage = Locale.getDefault().getLanguage();
		String isOfflineMapPaid = preferences.loadStringPreferences("is_offline_map_paid");//no show - no paid map

		return billingResult != 1 && !currentLanguage.equals(actualLanguage) && !isOfflineMapPaid.equals("0")
				&& !actualLanguage.equals("");
	}

	/**
	 * An empty app id returns false without touching storage.
	 */
	public boolean alertFileExists(Context context) {
		String appId = new Settings().getAppId(context);
		if (appId.isEmpty()) {
			return false;
		}

		String externalStorageDirectory = Environment.getExternalStorageDirectory().toString();
		String mobotex = externalStorageDirectory + "/mobotex/alert_" + appId;
		File file = new File(mobotex);

		return file.exists();
	}
}
