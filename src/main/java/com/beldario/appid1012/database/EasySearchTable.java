/*
 * Manages the easy_search table in user_db.sqlite. Its rows carry the same fields as the search
 * history table plus an is_history flag.
 */
package com.beldario.appid1012.database;

import android.content.Context;

import com.beldario.appid1012.helper.Settings;

public class EasySearchTable extends DbManager {

    /**
     * Column list for select(), in create-statement order with is_history last.
     */
    final public String[] ALL_COLUMNS = new String[]{
            "_id",
            "name",
            "address",
            "server_id",
            "latitude",
            "longitude",
            "map_id",
            "is_history"
    };

    public EasySearchTable(Context context) {
        super(context, "user_db.sqlite", Settings.USER_DB_VERSION);
    }

	@Override
	public String getTableName() {
		return "easy_search";
	}

	@Override
	public String getCreateTable() {
		// All seven data columns, including is_history, are NOT NULL.
		return "CREATE TABLE easy_search (_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , name TEXT NOT NULL , address TEXT NOT NULL, server_id TEXT NOT NULL," +
				" latitude TEXT NOT NULL, longitude TEXT NOT NULL, map_id TEXT NOT NULL, is_history BOOL NOT NULL)";
	}
}
