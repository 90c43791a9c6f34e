/*
 * Shows earlier searches, held as string maps, as rows with the saved name and the distance from
 * the device. Each row gets a white background that turns lavender when pressed or focused. A tap
 * sends the stored coordinates, name and server id back to the SearchActivity and finishes it.
 * Unlike new address results, nothing is written to the database here. The stored last map
 * position and zoom are still cleared.
 */
package com.beldario.appid1012.map_module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.location.Location;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldario.appid1012.R;
import com.beldario.appid1012.helper.MyPreferencesManager;

import java.util.HashMap;
import java.util.Locale;

public class SearchByAddressHistoryAdapter extends BaseAdapter {

	/**
	 * Entries are read with get(position), so the keys must be positions 0 to size-1. Each map
	 * needs "latitude" and "longitude" strings, and the code also uses "name" and "server_id".
	 */
	SparseArray<HashMap<String, String>> data;
	TextView textView;
	Context context;

	Location location;

	Location myLocation;

	/**
	 * This field is shared across getView calls and is recomputed only when myLocation is
	 * non-null; otherwise it keeps its initial 0 and no distance is shown.
	 */
	float distance;

	TextView coordinateTextView;

	StateListDrawable states;
	ShapeDrawable pressedSd;
	ShapeDrawable normalSd;
	ShapeDrawable focusedSd;

	LinearLayout layout;

	public SearchByAddressHistoryAdapter(Context context,
			SparseArray<HashMap<String, String>> array,
			MyLocationManager myLocationManager) {
		this.data = array;
		this.context = context;

		// The manager passed in must be non-null, and its location is read only once here.
		myLocation = myLocationManager.getLocation();
	}

	@Override
	public int getCount() {

		return this.data.size();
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
		if (convertView == null) {
			convertView = layoutInflater.inflate(
					R.layout.search_by_address_adapter, parent, false);
		}

		// The state list is rebuilt on every getView call and matches states in insertion order,
		// so the empty state set, which matches anything, has to be added last.
		states = new StateListDrawable();

		pressedSd = new ShapeDrawable(new RectShape());
		pressedSd.getPaint().setColor(
				context.getResources().getColor(R.color.Lavender));

		// Connect the shapes to their state
		states.addState(new int[] { android.R.attr.state_pressed }, pressedSd);

		// For the focused state
		focusedSd = new ShapeDrawable(new RectShape());
		focusedSd.getPaint().setColor(
				context.getResources().getColor(R.color.Lavender));

		states.addState(new int[] { android.R.attr.state_focused }, focusedSd);

		// For the default state
		normalSd = new ShapeDrawable(new RectShape());
		normalSd.getPaint().setColor(Color.WHITE);
		states.addState(new int[] {}, normalSd);

		convertView.setBackgroundDrawable(states);

		final HashMap<String, String> map = data.get(position);

		// Double.valueOf throws NumberFormatException on a malformed string and
		// NullPointerException when the key is missing.
		final double latitude = Double.valueOf(map.get("latitude"));
		final double longitude = Double.valueOf(map.get("longitude"));

		coordinateTextView = (TextView) convertView
				.findViewById(R.id.search_by_address_adapter_coordinate);

		location = new Location("location");

		location.setLatitude(latitude);
		location.setLongitude(longitude);

		if (myLocation != null) {

			distance = location.distanceTo(myLocation);
			distance = distance / 1000;

		}

		// An exact 0 counts as unknown, so no distance text is set.
		if (distance != 0) {

			// Any country other than US and GB gets kilometers, which is the reverse of the test
			// in SearchByAddressAdapter but gives the same split.
			if (!Locale.getDefault().getCountry().equals("US")
					&& !Locale.getDefault().getCountry().equals("GB")) {
				coordinateTextView.setText(String.format("%.2f", distance) + " "
						+ context.getString(R.string.default_kilometers));
			} else {
				// For example 10 km / 1.609344 ≈ 6.21, which prints as "6.21" miles.
				float miles = (float) (distance / 1.609344);
				coordinateTextView.setText(String.format("%.2f", miles) + " "
						+ context.getString(R.string.default_mills));
			}

		}

		textView = (TextView) convertView
				.findViewById(R.id.search_by_address_adapter_title);

		textView.setText(map.get("name"));

		layout = (LinearLayout) convertView
				.findViewById(R.id.search_by_address_adapter_layout);

		layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				Intent intent = new Intent();
				intent.putExtra("latitude", latitude);
				intent.putExtra("longitude", longitude);
				intent.putExtra("name", map.get("name"));

				// The stored server_id string is passed through unchanged, and it is null if the
				// entry has none.
				intent.putExtra("search_server_id", map.get("server_id"));

				SearchActivity activity = (SearchActivity) context;
				activity.setResult(Activity.RESULT_OK, intent);

				MyPreferencesManager preferencesManager = new MyPreferencesManager(
						activity);
				preferencesManager.saveFloatPreferences("last_latitude", 0f);
				preferencesManager.saveFloatPreferences("last_longitude", 0f);
				preferencesManager.saveIntPreferences("last_zoom", 0);

				// finish comes last, after both the result and the preference reset are in place.
				activity.finish();

			}
		});

		return convertView;
	}
}
