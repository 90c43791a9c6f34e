/*
 * Binds the base manager to map_list, where each row holds a map id, name and icon. The create
 * statement runs only through createTable, or through onCreate when the file is user_db.sqlite.
 */
package com.beldario.appid1012.database;

import android.content.Context;

public class MapList extends DbManager {

	public MapList(Context context, String dbName) {
		super(context, dbName);
	}

	@Override
	public String getCreateTable() {
		return "CREATE TABLE map_list (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , map_id INTEGER , map_name TEXT, map_icon TEXT)";
	}

	@Override
	public String getTableName() {
		return "map_list";
	}
}
