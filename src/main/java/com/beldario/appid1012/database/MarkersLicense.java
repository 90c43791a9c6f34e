package com.beldario.appid1012.database;

import android.content.Context;

public class MarkersLicense extends DbManager {

	public MarkersLicense(Context context, String dbName) {
		super(context, dbName);
	}

	@Override
	public String getCreateTable() {
		// The DDL creates "markers", but getTableName returns "author", so the existence checks
		// look for a different table.
		return "CREATE TABLE markers (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , authorId, author, authorUrl, license)";
	}

	@Override
	public String getTableName() {
		return "author";
	}
}
