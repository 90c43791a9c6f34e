/*
 * Manages the markers table of user_db.sqlite at Settings.USER_DB_VERSION, holding points with
 * coordinates, contact fields and an app id.
 */
package com.beldario.appid1012.database;

import android.content.Context;

import com.beldario.appid1012.helper.Settings;

public class UserTable extends DbManager {

	/**
	 * Static list of 26 column names for select(). It stops at descriptionAuthor and leaves out
	 * app_id, so rows read with it carry no app id.
	 */
	public final static String[] allUserColumns = {
			"id", 
			"icon_url", 
			"name", 
			"latitude", 
			"longitude", 
			"more_info_url", 
			"description", 
			"favorite", 
			"map_name", 
			"map_id",
            "recommended",
            "user_point",
            "server_id",
            "country",
            "city",
            "address",
            "gallery",
            "gallery_author",
            "author",
            "updated",
            "tel_ext",
            "website",
            "email",
            "opening_hours",
            "descriptionUrl",
            "descriptionAuthor"
	};
	
	public UserTable(Context context) {
		super(context, "user_db.sqlite", Settings.USER_DB_VERSION);
	}

	@Override
	public String getCreateTable() {
		// Includes app_id, which the base onUpgrade adds to markers tables upgraded from version
		// 4. Only name, latitude and longitude are NOT NULL.
		return "CREATE TABLE markers (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , icon_url , name NOT NULL , latitude FLOAT NOT NULL, longitude FLOAT NOT NULL, " +
                "more_info_url, description,favorite BOOL, map_name TEXT, " +
			"map_id INTEGER, recommended BOOL, user_point BOOL, server_id INTEGER, country , city , address, gallery, gallery_author TEXT, " +
                "author TEXT, updated BOOL, tel_ext TEXT, website, email, opening_hours, descriptionUrl TEXT, descriptionAuthor INTEGER, app_id TEXT)";
	}

	@Override
	public String getTableName() {
		return "markers";
	}
}
