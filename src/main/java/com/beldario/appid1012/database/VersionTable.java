/*
 * Binds the base manager to the version table of the named database, with no create statement
 * supplied.
 */
package com.beldario.appid1012.database;

import android.content.Context;

public class VersionTable extends DbManager {

	public VersionTable(Context context, String dbName) {
		super(context, dbName);
	}

	@Override
	public String getTableName() {
		return "version";
	}

    @Override
    public String getCreateTable() {
        return null;
    }
}
