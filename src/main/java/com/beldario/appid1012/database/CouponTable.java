/*
 * Manages the coupons table in user_db.sqlite, opened at Settings.USER_DB_VERSION. Because the
 * file name is user_db.sqlite, the base onCreate runs this class's create statement when that file
 * is first created.
 */
package com.beldario.appid1012.database;

import android.content.Context;

import com.beldario.appid1012.helper.Settings;

public class CouponTable extends DbManager {

    /**
     * Column names in create-statement order, with _id first. Passing this array to select() reads
     * every column of each row.
     */
    final public String[] ALL_COLUMNS = new String[]{
            "_id",
            "text",
            "server_id",
            "pic_url",
            "phone",
            "name",
            "latitude",
            "longitude",
            "map_id",
            "icon_url",
            "code",
            "site",
            "coupon_id",
            "is_favorite",
            "coupon_add_date",
            "type",
            "pic_url_crop"
    };

	public CouponTable(Context context) {
		super(context, "user_db.sqlite", Settings.USER_DB_VERSION);
	}

	@Override
	public String getTableName() {
		return "coupons";
	}
	
	@Override
	public String getCreateTable() {
		// Only the eight columns from text through map_id are NOT NULL. The columns from icon_url
		// onward may be left out of an insert.
		return "CREATE TABLE coupons (_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , text TEXT NOT NULL , server_id TEXT NOT NULL , pic_url TEXT NOT NULL, phone TEXT NOT NULL, name TEXT NOT NULL, latitude TEXT NOT NULL, longitude TEXT NOT NULL, map_id TEXT NOT NULL, icon_url TEXT, code TEXT, site TEXT, coupon_id TEXT, is_favorite BOOL, coupon_add_date INTEGER, type TEXT, pic_url_crop TEXT)"; 
	}
}
