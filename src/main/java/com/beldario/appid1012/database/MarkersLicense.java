/*
 * Binds the base manager to the author table of the named database, whose rows pair an author id
 * and name with a URL and a license.
 */
package com.beldario.appid1012.database;

import android.content.Context;

public class MarkersLicense extends DbManager {

	public MarkersLicense(Context context, String dbName) {
		super(context, dbName);
	}

	@Override
	public String getCreateTable() {
		return "CREATE TABLE author (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , authorId, author, authorUrl, license)";
	}

	@Override
	public String getTableName() {
		return "author";
	}
}
