/*
 * Binds the base manager to the airport_name table of the named database, with no create statement
 * supplied.
 */
package com.beldario.appid1012.database;

import android.content.Context;

public class AirlineNames extends DbManager {

	public AirlineNames(Context context, String dbName) {
		super(context, dbName);
	}

	@Override
	public String getCreateTable() {
		return null;
	}

	@Override
	public String getTableName() {
		return "airport_name";
	}
}
