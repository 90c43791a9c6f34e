/*
 * Binds the base manager to the main_menu table of the named database.
 */
package com.beldario.appid1012.database;

import android.content.Context;

public class MainMenu extends DbManager {

    public MainMenu(Context context, String dbName) {
        super(context, dbName);
    }

    @Override
    public String getTableName() {
        return "main_menu";
    }

    /**
     * The key column is named id, not _id, and icon_url, title, type and url carry no declared
     * type.
     */
    @Override
    public String getCreateTable() {
        return "CREATE TABLE main_menu (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , icon_url, title, type, url, " +
                "buttons_order INTEGER, button_id INTEGER, updated BOOL)";
    }
}
