/*
 * Manages the route table in user_db.sqlite, where each route has a name, a type and an app id. It
 * also replaces the upgrade step of the shared database.
 */
package com.beldario.appid1012.database;

import android.content.Context;

import com.beldario.appid1012.helper.Settings;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class RouteTable extends DbManager {

    public RouteTable(Context context) {
        super(context, "user_db.sqlite", Settings.USER_DB_VERSION);
    }

	@Override
	public String getCreateTable() {
		return "CREATE TABLE route (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , name TEXT NOT NULL , type TEXT NOT NULL, app_id INTEGER NOT NULL)";
	}

	@Override
	public String getTableName() {
		return "route";
	}

    /**
     * Replaces the base upgrade, so the version-4 markers change does not run when this class
     * opens the file. Any version increase adds app_id to route with a default of 0 instead.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(LOG_TAG, "onUpgrade() called. Old version = "+oldVersion+", new version = "+newVersion);

        if (newVersion > oldVersion) {
            db.execSQL("ALTER TABLE route ADD COLUMN app_id INTEGER DEFAULT 0");
        }

    }
}
