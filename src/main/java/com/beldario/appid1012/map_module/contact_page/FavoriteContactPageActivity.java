/*
 * A ContactPageActivity that pages only through the user's favorite points, read from UserTable
 * rows with favorite equal to "1" and ordered by id. setActionBarTitle with no arguments is
 * overridden to do nothing, and setTag gives the activity its own TAG.
 */
package com.beldario.appid1012.map_module.contact_page;

import android.util.SparseArray;

import com.beldario.appid1012.database.UserTable;

import java.util.HashMap;

public class FavoriteContactPageActivity extends ContactPageActivity {

    @Override
    protected SparseArray<HashMap<String, String>> getAllMarkers() {
        UserTable userTable = new UserTable(this);
        // No tel_ext, email, website, opening_hours, descriptionAuthor or descriptionUrl column is
        // requested from the table.
        SparseArray<HashMap<String, String>> result = userTable.select(
                new String[]{
                        "latitude",
                        "longitude",
                        "name",
                        "icon_url",
                        "server_id",
                        "more_info_url",
                        "favorite",
                        "id",
                        "map_id",
                        "author",
                        "gallery_author",
                        "gallery",
                        "user_point",
                        "address",
                        "description"
                },
                "favorite=?", new String[]{"1"},
                null, null, "id", null
        );
        // The database is closed before returning, so callers receive already-read rows.
        userTable.closeDatabase();

        return result;

    }

    @Override
    public void setActionBarTitle() {

    }

    @Override
    public void setTag() {
        TAG = "FavoriteContactPageActivity";
    }

}
