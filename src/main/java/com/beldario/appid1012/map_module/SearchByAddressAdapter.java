/*
 * Lists geocoded address results as rows that show each address and its distance from the device.
 * Tapping a row saves it as a user point and hands it back to the search screen. The constructor
 * reads the device location once, and getView measures each row's distance against that fix. The
 * click handler inserts the point with a random id, clears the stored last map position and zoom,
 * puts the coordinates and the same id into a result intent, and finishes the activity. Because
 * the handler casts the context, the adapter only works inside a SearchActivity.
 */
package com.beldario.appid1012.map_module;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldario.appid1012.R;
import com.beldario.appid1012.database.DbManager;
import com.beldario.appid1012.database.UserTable;
import com.beldario.appid1012.helper.MyPreferencesManager;
import com.beldario.appid1012.map_module.search.AddressItem;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

public class SearchByAddressAdapter extends BaseAdapter {

	ArrayList<AddressItem> addressItems;
	TextView textView;
	Context context;
	String searchQuery;
	String masterType;
	LinearLayout layout;
	Location location;

	/**
	 * Fixed at construction and null when there is no fix; with null, every row shows no distance.
	 */
	Location myLocation;

	TextView coordinates;

	public SearchByAddressAdapter(Context context,
			ArrayList<AddressItem> addressItems, String searchQuery,
			String masterType, MyLocationManager manager) {

		super();
		this.addressItems = addressItems;
		this.context = context;
		this.searchQuery = searchQuery;

		this.masterType = masterType;

		MyLocationManager myLocationManager = new MyLocationManager(
				this.context, null);
		// The location is read once, so distances do not follow the device as it moves while the
		// list is open.
		myLocation = myLocationManager.getLocation();
	}

	@Override
	public int getCount() {

		return this.addressItems.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {

		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A recycled row is reused as is, so each view field must be set again on every call.
		if (convertView == null) {
			convertView = layoutInflater.inflate(
					R.layout.search_by_address_adapter, parent, false);

		}

		final AddressItem item = addressItems.get(position);

		float distance = 0;

		// A throwaway Location holding the item's coordinates is needed because distanceTo
		// compares two Location objects.
		location = new Location("location");

		location.setLatitude(item.getLatitude());
		location.setLongitude(item.getLongitude());

		if (myLocation != null) {

			// distanceTo returns meters; dividing by 1000 gives kilometers, for example 2500 m
			// becomes 2.5.
			distance = location.distanceTo(myLocation);
			distance = distance / 1000;

		}

		textView = (TextView) convertView
				.findViewById(R.id.search_by_address_adapter_title);
		textView.setText(item.getAddress());

		coordinates = (TextView) convertView
				.findViewById(R.id.search_by_address_adapter_coordinate);
		// A distance of exactly 0, from a missing fix or an identical point, leaves the distance
		// text untouched.
		if (distance != 0) {
			// for american
			if (Locale.getDefault().getCountry().equals("US")
					|| Locale.getDefault().getCountry().equals("GB")) {
				// Kilometers are turned into miles, for example 2.5 / 1.609344 ≈ 1.55, which
				// prints as "1.55".
				double miles = distance / 1.609344;
				miles = (float) miles;

				// String.format uses the default locale, so the decimal separator can be a comma.
				coordinates.setText(String.format("%.2f", miles) + " "
						+ context.getString(R.string.default_mills));
			} else {

				coordinates.setText(String.format("%.2f", distance) + " "
						+ context.getString(R.string.default_kilometers));

			}
		}

		layout = (LinearLayout) convertView
				.findViewById(R.id.search_by_address_adapter_layout);
		layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// first save item in db
				DbManager db = new UserTable(context);
				ContentValues values = new ContentValues();

				Random random = new Random();
				// The same random int is stored in the row and sent back as the "search_server_id"
				// string, so the receiver can match the result to the inserted row.
				int serverId = random.nextInt();

				values.put("server_id", serverId);
				// The row's name is the typed search query, while the chosen address goes into the
				// address column.
				values.put("name", searchQuery);
				values.put("country", "");
				values.put("city", "");
				values.put("address", item.getAddress());
				values.put("icon_url", "");
				values.put("latitude", item.getLatitude());
				values.put("longitude", item.getLongitude());
				values.put("more_info_url", "");
				values.put("favorite", 0);
				values.put("user_point", 1);
				values.put("description", "");

				db.insert(values);
				// The database is closed right after the single insert, and this handler opens a
				// new one on each tap.
				db.closeDatabase();

				MyPreferencesManager preferencesManager = new MyPreferencesManager(
						context);
				// The stored last position and zoom are zeroed before returning, as in the other
				// search paths in this package.
				preferencesManager.saveFloatPreferences("last_latitude", 0f);
				preferencesManager.saveFloatPreferences("last_longitude", 0f);
				preferencesManager.saveIntPreferences("last_zoom", 0);

				Intent intent = new Intent();
				intent.putExtra("latitude", item.getLatitude());
				intent.putExtra("longitude", item.getLongitude());
				intent.putExtra("name", item.getAddress());

				intent.putExtra("search_server_id", String.valueOf(serverId));

				// A context that is not a SearchActivity makes this cast throw ClassCastException.
				SearchActivity activity = (SearchActivity) context;

				// The result is set before finish so it reaches the caller when the activity
				// closes.
				activity.setResult(Activity.RESULT_OK, intent);

				activity.finish();
			}
		});

		return convertView;
	}
}
