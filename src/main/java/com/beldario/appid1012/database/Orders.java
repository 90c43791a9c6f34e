/*
 * Binds the base manager to the orders table of the named database. Each row is one ordered
 * product with an amount, name, price and sent flag.
 */
package com.beldario.appid1012.database;

import android.content.Context;

public class Orders extends DbManager {

	public Orders(Context context, String dbName) {
		super(context, dbName);
	}

	@Override
	public String getTableName() {
		return "orders";
	}

	@Override
	public String getCreateTable() {
		// product_id and icon_url are required, and the other fields may be left out.
		return "CREATE TABLE orders (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , product_id INTEGER NOT NULL , icon_url  NOT NULL , amount INTEGER, " +
				"product_name , price , sent BOOL)";
	}
}
