/*
 * Lets the user type a latitude and a longitude, each as a whole part and a fractional part, joins
 * each pair with a "." and parses it. If parsing succeeds, the point is saved to the user table
 * with a random server id, the stored last map position and zoom are cleared, and the coordinates
 * are returned to the host activity, which then finishes. The inflated view is kept in a field,
 * and before a new inflate it is detached from any parent it still has. The host must be a
 * SearchActivity because every callback goes through the reference cast in onAttach.
 */
package com.beldario.appid1012.map_module;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.beldario.appid1012.R;
import com.beldario.appid1012.database.DbManager;
import com.beldario.appid1012.database.UserTable;
import com.beldario.appid1012.display.TitleColorStore;
import com.beldario.appid1012.helper.MyPreferencesManager;

import java.util.Random;

public class SearchCoordinatesFragment extends Fragment {

	final String LOG_TAG = "SearchCoordinates";

	SearchActivity searchActivity;

	View fragmentView;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d(LOG_TAG, "onAttach");

		// A host that is not a SearchActivity throws ClassCastException here; onCreateView, the
		// click handler and onPause all rely on this reference.
		searchActivity = (SearchActivity) activity;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(LOG_TAG, "onCreateView");

		// A view kept from an earlier call may still sit in its old container, so it is removed
		// before it is replaced.
		if (fragmentView != null) {
			ViewGroup parent = (ViewGroup) fragmentView.getParent();
			if (parent != null) parent.removeView(fragmentView);
		}

		// An InflateException is swallowed, and fragmentView keeps its earlier value, which may be
		// null; the widget setup below is skipped when it is null.
		try {
			fragmentView = inflater.inflate(R.layout.search_coordinates,
					container, false);
		} catch (InflateException e) {
		}
		
		// A "loads" event is sent to the activity every time the view is created, even if
		// inflation failed.
		searchActivity.sendEvent("search", "coordinates search",
				"loads");

		if (fragmentView != null) {

			final EditText latitudeStart = (EditText) fragmentView
					.findViewById(R.id.search_coordinates_latitude_start1);
			final EditText latitudeEnd = (EditText) fragmentView
					.findViewById(R.id.search_coordinates_latitude_end1);

			final EditText longitudeStart = (EditText) fragmentView
					.findViewById(R.id.search_coordinates_longitude_start1);
			final EditText longitudeEnd = (EditText) fragmentView
					.findViewById(R.id.search_coordinates_longitude_end1);

			Button searchButton = (Button) fragmentView
					.findViewById(R.id.search_coordinates_search);

			TitleColorStore store = new TitleColorStore(searchActivity);
			int color = store.getTitleColor();
			searchButton.setBackgroundColor(color);

			searchButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					
					searchActivity.sendEvent("search", "coordinates search",
							"search press");

					double latitude = 0;

					try {
						// For example, "55" and "7558" become "55.7558", which parses to 55.7558,
						// and "-33" with "86" gives -33.86. If both fields are empty the text is
						// just ".", which fails to parse and shows the toast.
						latitude = Double.valueOf(latitudeStart.getText()
								.toString()
								+ "."
								+ latitudeEnd.getText().toString());

					} catch (NumberFormatException e) {
						Toast.makeText(searchActivity, "Invalid latitude",
								Toast.LENGTH_LONG).show();
						// Returning early leaves the screen open and saves nothing.
						return;
					}
					double longitude = 0;

					try {
						longitude = Double.valueOf(longitudeStart.getText()
								.toString()
								+ "."
								+ longitudeEnd.getText().toString());

					} catch (NumberFormatException e) {
						Toast.makeText(searchActivity, "Invalid longitude",
								Toast.LENGTH_LONG).show();
						return;
					}

					DbManager db = new UserTable(searchActivity);
					ContentValues values = new ContentValues();

					Random random = new Random();
					int serverId = random.nextInt();

					values.put("server_id", serverId);
					// The name is built from Double.toString of each value, for example "55.7558,
					// 37.6173".
					values.put("name", latitude + ", " + longitude);
					values.put("country", "");
					values.put("city", "");
					values.put("address", "");
					values.put("icon_url", "");
					values.put("latitude", latitude);
					values.put("longitude", longitude);
					values.put("more_info_url", "");
					values.put("favorite", 0);
					values.put("user_point", 1);
					values.put("description", "");

					db.insert(values);
					db.closeDatabase();

					MyPreferencesManager preferencesManager = new MyPreferencesManager(
							searchActivity);
					preferencesManager.saveFloatPreferences("last_latitude", 0f);
					preferencesManager
							.saveFloatPreferences("last_longitude", 0f);
					preferencesManager.saveIntPreferences("last_zoom", 0);

					Intent intent = new Intent();
					intent.putExtra("latitude", latitude);
					intent.putExtra("longitude", longitude);
					// Unlike the adapters, no "name" extra is sent; only the coordinates and the
					// id go back.
					intent.putExtra("search_server_id", String.valueOf(serverId));

					searchActivity.setResult(Activity.RESULT_OK, intent);
					searchActivity.finish();
				}
			});

		}
		return fragmentView;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The soft keyboard is hidden whenever the fragment pauses.
		searchActivity.hideSoftKeyboard();
	}

}
