/*
 * Binds the base manager to the map_list_first table of the named database, and its create
 * statement is an empty string.
 */
package com.beldario.appid1012.database;

import android.content.Context;

public class MapListFirst extends DbManager {

	public MapListFirst(Context context, String dbName) {
		super(context, dbName);
	}

	@Override
	public String getCreateTable() {
		return "";
	}

	@Override
	public String getTableName() {
		return "map_list_first";
	}
}
