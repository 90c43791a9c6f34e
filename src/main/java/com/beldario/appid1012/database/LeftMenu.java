/*
 * Binds the base manager to the left_menu table of the named database, with no create statement
 * supplied.
 */
package com.beldario.appid1012.database;

import android.content.Context;

public class LeftMenu extends DbManager {

	public LeftMenu(Context context, String dbName) {
		super(context, dbName);
	}

	@Override
	public String getCreateTable() {
		return null;
	}

	@Override
	public String getTableName() {
		return "left_menu";
	}
}
