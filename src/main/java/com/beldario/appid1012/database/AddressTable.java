/*
 * Binds the base manager to the addr_search table of the named database, with no create statement
 * supplied.
 */
package com.beldario.appid1012.database;

import android.content.Context;

public class AddressTable extends DbManager {

	public AddressTable(Context context, String dbName) {
		super(context, dbName);
	}

	@Override
	public String getCreateTable() {
		return null;
	}

	@Override
	public String getTableName() {
		return "addr_search";
	}
}
