/*
 * List adapter for offline address search results: it shows one row per MarkersSorted entry, with
 * the address text and a distance in miles or kilometers. Each row's click listener saves the
 * chosen place as a user point in UserTable and resets the stored last map position and zoom to
 * zero. It then finishes the hosting SearchActivity with RESULT_OK and the coordinates. Entries
 * are read only through array, each entry's item map and its distance.
 */
package com.beldario.appid1012.map_module;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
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

public class SearchAddressOfflineAdapter extends BaseAdapter {
    Logger log = Helper.getMyLog(SearchAddressOfflineAdapter.class.getName());
    Context context;
    /**
     * Rows appear in this array's order, and getCount returns its length, so the array must not be
     * null.
     */
    MarkersSorted[] array;
    LinearLayout layout;
    TextView textView;
    TextView coordinates;
    /**
     * These view and drawable fields are overwritten on every getView call and only hold the last
     * row built; the click listeners capture their own final locals instead.
     */
    StateListDrawable states;
    ShapeDrawable pressedSd;
    ShapeDrawable focusedSd;
    ShapeDrawable normalSd;
    MyPreferencesManager myPreferencesManager;

    public SearchAddressOfflineAdapter(Context context, MarkersSorted[] array) {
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

        // A new state list is built for each row. StateListDrawable uses the first entry whose
        // states match, so pressed and focused both give Lavender. The empty state set, added
        // last, is the white fallback; adding it first would hide the other two.
        states = new StateListDrawable();

        pressedSd = new ShapeDrawable(new RectShape());
        pressedSd.getPaint().setColor(context.getResources().getColor(R.color.Lavender));
        states.addState(new int[]{android.R.attr.state_pressed}, pressedSd);

        focusedSd = new ShapeDrawable(new RectShape());
        focusedSd.getPaint().setColor(context.getResources().getColor(R.color.Lavender));
        states.addState(new int[]{android.R.attr.state_focused}, focusedSd);

        normalSd = new ShapeDrawable(new RectShape());
        normalSd.getPaint().setColor(Color.WHITE);
        states.addState(new int[]{}, normalSd);
        view.setBackgroundDrawable(states);

        textView = (TextView) view.findViewById(R.id.search_by_address_adapter_title);
        coordinates = (TextView) view.findViewById(R.id.search_by_address_adapter_coordinate);


        final HashMap<String, String> item = array[i].item;
        final String address = item.get("address");
        if (address != null) {
            textView.setText(address.toString());
        }
        // A zero distance leaves the distance text as it is. distance is treated as kilometers: in
        // US or GB locales it is divided by 1.609344, so 3.218688 becomes 2.00 and is shown with
        // the miles string. Elsewhere it prints with two decimals, for example 3.22, with the
        // kilometers string. String.format uses the default locale, so the decimal mark may be a
        // comma.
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
                // server_id is a random int, and the same value goes back as "search_server_id",
                // so the saved row and the result carry the same id.
                int serverId = new Random().nextInt();
                values.put("server_id", serverId);
                values.put("name", item.get("name"));
                values.put("country", "");
                values.put("city", "");
                values.put("address", address);
                values.put("icon_url", "");
                values.put("latitude", item.get("latitude"));
                values.put("longitude", item.get("longitude"));
                values.put("more_info_url", "");
                values.put("favorite", 0);
                values.put("user_point", 1);
                values.put("description", "");

                // The database is closed right after the single insert, so each click opens and
                // closes its own UserTable.
                userDb.insert(values);
                userDb.closeDatabase();

                // reset the last saved map position

                myPreferencesManager.saveFloatPreferences("last_latitude", (float) 0.0);
                myPreferencesManager.saveFloatPreferences("last_longitude", (float) 0.0);
                myPreferencesManager.saveIntPreferences("last_zoom", 0);

                Intent intent = new Intent();
                intent.putExtra("latitude", Double.valueOf(item.get("latitude")));
                intent.putExtra("longitude", Double.valueOf(item.get("longitude")));
                intent.putExtra("search_server_id", String.valueOf(serverId));

                // The adapter must be created with a SearchActivity as its context; any other
                // Context makes this cast throw ClassCastException when a row is clicked.
                final SearchActivity activity = (SearchActivity) context;

                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            }
        });
        return view;
    }
}
