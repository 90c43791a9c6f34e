/*
 * Manages route_points in user_db.sqlite at Settings.USER_DB_VERSION. Each row is a point carrying
 * a route_id, a my_order value and a distance. Its columns are those of the user markers table
 * without app_id, followed by ratingPlus, ratingMinus, route_id, my_order and distance.
 */
package com.beldario.appid1012.database;

import android.content.Context;

import com.beldario.appid1012.helper.Settings;

public class RoutePointsTable extends DbManager {

    /**
     * Static list of all 31 columns in create-statement order, for reading full rows with
     * select(). Keep it in step with getCreateTable.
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
            "descriptionAuthor",
            "ratingPlus",
            "ratingMinus",
            "route_id",
            "my_order",
            "distance"
    };

    public RoutePointsTable(Context context) {
        super(context, "user_db.sqlite", Settings.USER_DB_VERSION);
    }

	@Override
	public String getCreateTable() {
		// distance is stored as TEXT, while the rating, route and order fields are integers. Only
		// name, latitude and longitude are NOT NULL.
		return "CREATE TABLE route_points (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , icon_url , name NOT NULL , latitude FLOAT NOT NULL, longitude FLOAT NOT NULL, " +
				"more_info_url, description,favorite BOOL, map_name TEXT, " +
				"map_id INTEGER, recommended BOOL, user_point BOOL, server_id INTEGER, country , city , address, gallery, gallery_author TEXT, " +
				"author TEXT, updated BOOL, tel_ext TEXT, website, email, opening_hours, descriptionUrl TEXT, descriptionAuthor INTEGER, ratingPlus INTEGER,ratingMinus INTEGER, route_id INTEGER, my_order INTEGER, distance TEXT)";
	}

	@Override
	public String getTableName() {
		return "route_points";
	}
}
