/*
 * List adapter for address search results from the app's own table: each row shows an entry's
 * "msa_address" and its distance in miles or kilometers. A click stores the address as a user
 * point in UserTable and resets the stored last map position and zoom. It then finishes the
 * hosting SearchActivity with RESULT_OK. Unlike the offline adapter, it sets no pressed or focused
 * background and uses the address as the name. It also returns latitude and longitude as Double
 * values, plus a "name" extra.
 */
package com.beldario.appid1012.map_module;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldario.appid1012.R;
import com.beldario.appid1012.database.DbManager;
import com.beldario.appid1012.database.UserTable;
import com.beldario.appid1012.helper.Helper;
import com.beldario.appid1012.helper.MyPreferencesManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.logging.Logger;

public class SearchAddressOwnTableAdapter extends BaseAdapter {
    final String LOG_TAG = "SearchAddressOwnTableAdapter";
    Logger log = Helper.getMyLog(SearchAddressOwnTableAdapter.class.getName());
    Context context;
    /**
     * Rows follow this array's order, and getCount returns its length.
     */
    MarkersSorted[] array;
    LinearLayout layout;
    /**
     * These fields are overwritten on each getView call and only point at the last row built.
     */
    TextView textView;
    TextView coordinates;

    MyPreferencesManager myPreferencesManager;

    public SearchAddressOwnTableAdapter(Context context, MarkersSorted[] array) {
        this.context = context;
        this.array = array;

        myPreferencesManager = new MyPreferencesManager(this.context);
    }

    @Override
    public int getCount() {
        return array.length;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (view == null) {
            view = inflater.inflate(R.layout.search_by_address_adapter, viewGroup, false);
        }

        textView = (TextView) view.findViewById(R.id.search_by_address_adapter_title);
        coordinates = (TextView) view.findViewById(R.id.search_by_address_adapter_coordinate);


        // item and msaAddress are final, so the click listener below reads this row's data and not
        // whatever the shared fields hold later.
        final HashMap<String, String> item = array[i].item;
        final String msaAddress = item.get("msa_address");
        if (msaAddress != null) {
            textView.setText(msaAddress.toString());
        }
        // The conversion matches the offline adapter: in US or GB locales kilometers are divided
        // by 1.609344, so 8.04672 shows as 5.00 with the miles string. A zero distance leaves the
        // text unchanged.
        if (array[i].distance != 0) {
            // here for devide on "mills" or "kilometers"

            if (Locale.getDefault().getCountry().equals("US") || Locale.getDefault().getCountry().equals("GB")) { // distance in "mills"

                float miles = (float) (array[i].distance / 1.609344D);

                coordinates.setText(String.format("%.2f", miles) + " " + context.getString(R.string.default_mills));

            } else {  // distance in "kilometers"

                coordinates.setText(String.format("%.2f", array[i].distance) + " " + context.getString(R.string.default_kilometers));
            }

        }
        layout = (LinearLayout) view.findViewById(R.id.search_by_address_adapter_layout);

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //save info from selected item into db

                DbManager userDb = new UserTable(context);
                ContentValues values = new ContentValues();
                // server_id is a random int, and the same value is returned as "search_server_id",
                // so the stored row and the result share one id.
                int serverId = new Random().nextInt();
                values.put("server_id", serverId);
                // Only "msa_address" is read from item, so the address also serves as the point's
                // name.
                values.put("name", msaAddress);
                values.put("country", "");
                values.put("city", "");
                values.put("address", msaAddress);
                values.put("icon_url", "");
                values.put("latitude", item.get("latitude"));
                values.put("longitude", item.get("longitude"));
                values.put("more_info_url", "");
                values.put("favorite", 0);
                values.put("user_point", 1);
                values.put("description", "");

                userDb.insert(values);
                userDb.closeDatabase();

                // reset the last saved map position

                myPreferencesManager.saveFloatPreferences("last_latitude", (float) 0.0);
                myPreferencesManager.saveFloatPreferences("last_longitude", (float) 0.0);
                myPreferencesManager.saveIntPreferences("last_zoom", 0);

                Intent intent = new Intent();
                // Double.valueOf parses the stored strings, so "latitude" and "longitude" must
                // hold numeric text. These extras are Doubles here, while the offline adapter
                // sends Strings.
                intent.putExtra("latitude", Double.valueOf(item.get("latitude")));
                intent.putExtra("longitude", Double.valueOf(item.get("longitude")));
                intent.putExtra("name", msaAddress);
                intent.putExtra("search_server_id", String.valueOf(serverId));

                // A row click works only when the context is a SearchActivity; any other Context
                // throws ClassCastException here.
                final SearchActivity activity = (SearchActivity) context;

                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            }
        });
        return view;
    }
}
