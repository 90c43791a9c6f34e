/*
 * Keeps an FTS4 full-text copy of the name, coordinates and server id of the markers table in the
 * same database, so marker names can be searched by text.
 */
package com.beldario.appid1012.database;

import android.content.Context;

public class MarkersVirtualTable extends DbManager {

	public MarkersVirtualTable(Context context, String dbName) {
		super(context, dbName);
	}

	@Override
	public String getCreateTable() {
		// IF NOT EXISTS lets this statement run again without error, and unicode61 splits names
		// into tokens by Unicode rules.
		return "CREATE VIRTUAL TABLE IF NOT EXISTS markers_virtual USING fts4 (name NOT NULL, latitude FLOAT NOT NULL, longitude FLOAT NOT NULL, " +
            "server_id INTEGER, tokenize=unicode61)";
	}

	@Override
	public String getTableName() {
		return "markers_virtual";
	}
	
	/**
	 * Appends a copy of every markers row while keeping existing rows, so repeated calls add the
	 * same rows again.
	 */
	public void insertDataToVirtualTable() {
		db.execSQL("INSERT INTO markers_virtual (name, latitude, longitude, server_id) SELECT name, latitude, longitude, server_id FROM markers");
	}
}
