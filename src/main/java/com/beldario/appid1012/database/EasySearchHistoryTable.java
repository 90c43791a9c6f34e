/*
 * Manages the easy_search_history table in user_db.sqlite at Settings.USER_DB_VERSION. Each entry
 * stores a name, address, server id, coordinates and map id.
 */
package com.beldario.appid1012.database;

import android.content.Context;

import com.beldario.appid1012.helper.Settings;

public class EasySearchHistoryTable extends DbManager {

    /**
     * Column names in create-statement order, for passing to select() to read whole rows.
     */
    final public String[] ALL_COLUMNS = new String[]{
            "_id",
            "name",
            "address",
            "server_id",
            "latitude",
            "longitude",
            "map_id"
    };

    public EasySearchHistoryTable(Context context) {
        super(context, "user_db.sqlite", Settings.USER_DB_VERSION);
    }

	@Override
	public String getTableName() {
		return "easy_search_history";
	}
	
	@Override
	public String getCreateTable() {
		// Every column is NOT NULL, so each insert must supply all six data fields.
		return "CREATE TABLE easy_search_history (_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , name TEXT NOT NULL , address TEXT NOT NULL, server_id TEXT NOT NULL, " +
				"latitude TEXT NOT NULL, longitude TEXT NOT NULL, map_id TEXT NOT NULL)";
	}
}
