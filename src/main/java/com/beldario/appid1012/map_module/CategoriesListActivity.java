/*
 * Lists map categories read from the MapList database and offers an options-menu entry that opens
 * AddYourCompanyActivity. The layout is inserted into mDrawer first. setCategories then reads
 * map_id and map_name, sorted by name, into a SearchPoiCategoriesAdapter for the list view. Other
 * menu items fall through to the superclass handler.
 */
package com.beldario.appid1012.map_module;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.beldario.appid1012.R;
import com.beldario.appid1012.database.MapList;
import com.beldario.appid1012.helper.Settings;
import com.beldario.appid1012.helper.SubActivity;

import java.util.HashMap;

public class CategoriesListActivity extends SubActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.categories_list, null, false);
        // Must come before setCategories, which looks up the list view inside this inflated
        // layout.
        mDrawer.addView(contentView, 0);

        setCategories();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.categories, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            // Returning true marks the add item as handled, so it is not passed to the superclass.
            case R.id.categories_add:
                startAddCompany();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void setCategories() {
        ListView listView = (ListView) findViewById(R.id.categories_list_listview);

        Settings settings = new Settings();
        // The database file name comes from Settings; the second argument is this class's name as
        // a string.
        String dbPath = settings.getDbFileName(this, "CategoriesListActivity");

        MapList db = new MapList(this, dbPath);
        SparseArray<HashMap<String, String>> recordsFromDb = db.select(
                new String[]{"map_id","map_name"}, "map_name ASC");
        // The adapter is built from the selected rows before the database is closed; the false
        // flag is passed to the adapter unchanged.
        SearchPoiCategoriesAdapter adapter = new SearchPoiCategoriesAdapter(this, recordsFromDb, false);
        db.closeDatabase();

        listView.setAdapter(adapter);
    }

    private void startAddCompany() {
        Intent intent = new Intent(CategoriesListActivity.this, AddYourCompanyActivity.class);
        startActivity(intent);
    }

    @Override
    public void setTag() {
        TAG = "CategoriesListActivity";
    }

    @Override
    public void setActionBarTitle() {

    }
}
