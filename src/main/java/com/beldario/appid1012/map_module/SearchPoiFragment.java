/*
 * Runs the POI search screen inside a SearchActivity: a text field, a result list, a progress bar
 * and a toolbar tinted with the stored title colour. When the query is empty, the list shows map
 * categories from setCategories. Each keystroke calls startSearch, which queries markers and
 * matching categories in a background AsyncTask and shows the merged rows through
 * SearchPoiAdapter. When the activity's masterType is "routing", an empty query searches all
 * markers instead of showing categories. Every step reads searchActivity, which onAttach sets
 * before onCreateView runs.
 */
package com.beldario.appid1012.map_module;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldario.appid1012.R;
import com.beldario.appid1012.database.MainMenu;
import com.beldario.appid1012.database.MapList;
import com.beldario.appid1012.database.MarkersTable;
import com.beldario.appid1012.display.TitleColorStore;
import com.beldario.appid1012.helper.MyPreferencesManager;

import java.util.HashMap;

public class SearchPoiFragment extends Fragment {
	final String LOG_TAG = "SearchPoiFragment";
	/**
	 * Assigned in onAttach by a cast, so the hosting activity has to be a SearchActivity.
	 */
	SearchActivity searchActivity;
	View fragmentView;
	EditText editText;
	ListView listView;
	TextView hintView;
	ProgressBar loader;
	LinearLayout toolbar;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d(LOG_TAG, "onAttach");
		searchActivity = (SearchActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(LOG_TAG, "onCreateView");
		searchActivity.sendEvent("search", "poi search", "loads");

		// Inflate the layout for this fragment
		if (fragmentView != null) {
			ViewGroup parent = (ViewGroup) fragmentView.getParent();
			if (parent != null)
				parent.removeView(fragmentView);
		}

		// If inflation throws InflateException, fragmentView keeps its earlier value: null on the
		// first call, so setup is skipped, or the previous view, which is then set up again.
		try {
			fragmentView = inflater.inflate(R.layout.search_poi, container,
					false);
		} catch (InflateException e) {
		}

		if (fragmentView != null) {
			editText = (EditText) fragmentView
					.findViewById(R.id.search_poi_edit_text);
			editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					boolean result = false;
					// Only the Done action is consumed, hiding the keyboard and returning true;
					// any other action returns false and is left to default handling.
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						InputMethodManager imm = (InputMethodManager)searchActivity.getSystemService(
								Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(searchActivity.
								getCurrentFocus().getWindowToken(), 0);
						result = true;
					}
					return result;
				}
			});
			
			editText.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {}
						@Override
						public void beforeTextChanged(CharSequence s,
								int start, int count, int after) {}
						@Override
						public void onTextChanged(CharSequence s, int start,
								int before, int count) {
							// Analytics fire only at these two lengths: for example, typing "cafe"
							// sends "start search" at "c" and then "cafe" at the fourth letter.
							if (s.length() == 4) {
								searchActivity.sendEvent("search", "poi search by name",
										s.toString());
							}
							if (s.length() == 1) {
								searchActivity
										.sendEvent("search", "poi search by name", "start search");
							}
							// Runs on every keystroke; earlier searches aren't cancelled, but one
							// that ends after the text has changed shows nothing.
							startSearch(s.toString());
						}
					});
			listView = (ListView) fragmentView
					.findViewById(R.id.search_poi_listview);
			hintView = (TextView) fragmentView
					.findViewById(R.id.search_poi_hint);
			loader = (ProgressBar) fragmentView.findViewById(R.id.search_poi_loader);
			toolbar = (LinearLayout) fragmentView.findViewById(R.id.search_poi_toolbar);
			
			TitleColorStore titleColorStore = new TitleColorStore(searchActivity);
			toolbar.setBackgroundColor(titleColorStore.getTitleColor());

			// Set categories under searchbar
			if (searchActivity.masterType != null
					&& searchActivity.masterType.equals("routing")) {
				// If masterType = routing then show just all markers with no category
				startSearch("");
			} else {
				setCategories();
			}			
		}

		return fragmentView;
	}

	@Override
	public void onPause() {
		super.onPause();
		if (searchActivity != null) {
			searchActivity.hideSoftKeyboard();
		}
	}

	/**
	 * Uses the map list table when it exists, with an adapter flagged as not primary, so taps
	 * inside EasyMapActivity set mapId. Otherwise it falls back to main menu rows of type "map",
	 * using the adapter that reads "title" and "button_id".
	 */
	private void setCategories() {
		MapList database = new MapList(searchActivity,
				searchActivity.mainDbFileName);
		
		if (database.isTableExists()) {
			SparseArray<HashMap<String, String>> array = database.select(new String[] {
							"map_id",
							"map_name" }, "map_name ASC");

			SearchPoiCategoriesAdapter adapter = new SearchPoiCategoriesAdapter(
					searchActivity, array, false);
			database.closeDatabase();
			listView.setAdapter(adapter);
		} else {
			MainMenu mainMenu = new MainMenu(searchActivity, searchActivity.mainDbFileName);
			SparseArray<HashMap<String, String>> array = mainMenu.select(
							new String[] { "title", "button_id" },
							"type=?", new String[] { "map" },
							"title ASC");
			SearchPoiCategoriesAdapterOld adapter = new SearchPoiCategoriesAdapterOld(searchActivity, array);
			mainMenu.closeDatabase();
			listView.setAdapter(adapter);
		}
	}

	/**
	 * An empty query outside routing mode shows categories without starting any task. A non-empty
	 * query, or an empty one in routing mode, runs the background search; an empty pattern "%%"
	 * then matches every non-null marker name, up to 250 rows.
	 */
	final void startSearch(final String query) {
		if (query.equals("")
				&& (searchActivity.masterType == null || (searchActivity.masterType != null && !searchActivity.masterType.equals("routing")))) {
			setCategories();
		} else {
			AsyncTask<Void, Void, SparseArray<HashMap<String, String>>> search = new AsyncTask<Void, Void, SparseArray<HashMap<String, String>>>() {
				@Override
				protected SparseArray<HashMap<String, String>> doInBackground(
						Void... params) {
					Log.d(LOG_TAG, "Start search");

					// Two spellings go to LIKE, the lowercase one and one with its first letter
					// capitalised: for example, "cAFE" gives "cafe" and "Cafe".
					String lowerQuery = query.toLowerCase();
					String newQuery = "";
					// Guards substring(0, 1), which would throw on an empty string.
					if (!lowerQuery.equals("")) {
						String firstLetter = lowerQuery.substring(0, 1)
								.toUpperCase();
						String restLetters = lowerQuery.substring(1);
						newQuery = firstLetter + restLetters;
						Log.d(LOG_TAG, "newQuery= " + newQuery);
					}

					// Markers
					Log.d(LOG_TAG, "Start search markers");
					MarkersTable database = new MarkersTable(searchActivity,
							searchActivity.mainDbFileName);
					SparseArray<HashMap<String, String>> markers = database
							.select(new String[] { "latitude", "longitude",
									"name", "icon_url", "server_id",
									"more_info_url", "favorite", "id", "map_id" },
									"name LIKE ? OR name LIKE ?", new String[] {
											"%" + lowerQuery + "%",
											"%" + newQuery + "%" }, null, null, null, "250");

					database.closeDatabase();

					// Find distance for markers
					MyPreferencesManager prefs = new MyPreferencesManager(searchActivity);
					MapHelper mapHelper = new MapHelper(prefs);
					// Pairs each marker with its distance from the current location and returns
					// them as MarkersSorted entries.
					MarkersSorted[] sortedMarkers = mapHelper.sortData(
							searchActivity.myLocationManager.getLocation(),
							markers);

					// Main_menu
					Log.d(LOG_TAG, "Start search categories");
					SparseArray<HashMap<String, String>> mainMenu = new SparseArray<HashMap<String, String>>();
					MapList mapList = new MapList(searchActivity, searchActivity.mainDbFileName);
					// Categories are searched when the table exists and masterType is null, or
					// when masterType is set to anything other than "routing". At most 2 rows are
					// returned.
					if ((mapList.isTableExists() && searchActivity.masterType == null) 
							|| (searchActivity.masterType != null && !searchActivity.masterType.equals("routing"))) {
						mainMenu = mapList.select(
								new String[] { "map_name", "map_id" },
								"map_name LIKE ? OR map_name LIKE ?", new String[] {
										"%" + lowerQuery + "%",
										"%" + newQuery + "%" }, null, null, null, "2");
					}
					mapList.closeDatabase();
					
					// Combine marker and main_menu
					int mainMenuSize = mainMenu.size();
					// When at least one category matches, the sorted markers are appended after it
					// with keys continuing from mainMenuSize, each tagged with a "distance"
					// string. For example, 2 categories and 3 markers give keys 0 and 1, then 2, 3
					// and 4. When no category matches, the marker rows from the query are returned
					// as they are, without distance.
					if (mainMenuSize > 0) {
						for (int i = 0; i < sortedMarkers.length; i++) {
							HashMap<String, String> map = sortedMarkers[i].item;
							map.put("distance", sortedMarkers[i].distance + "");
							mainMenu.append(mainMenuSize + i, map);
						}
					} else {
						mainMenu = markers;
					}

					return mainMenu;
				}

				@Override
				protected void onPostExecute(
						SparseArray<HashMap<String, String>> result) {
					loader.setVisibility(View.GONE);
					// The loader is hidden before the staleness check, so even a discarded result
					// clears it.
					if (!query.equals(editText.getText().toString())) {
						return;
					}
					
					// Show data
					Log.d(LOG_TAG, "result.size()= " + result.size());
					if (result.size() > 0) {
						SearchPoiAdapter adapter = new SearchPoiAdapter(
								searchActivity, result);
						listView.setAdapter(adapter);
					} else {
						// A null adapter empties the list when nothing matched.
						listView.setAdapter(null);
					}
				}

				@Override
				protected void onPreExecute() {
					Log.d(LOG_TAG, "Loader is VISIBLE 1");
					loader.setVisibility(View.VISIBLE);
					Log.d(LOG_TAG, "Loader is VISIBLE 2");
				}
			};
			// From Honeycomb on, plain execute runs tasks one at a time, so the thread pool
			// executor lets searches from several keystrokes run in parallel.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				search.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
			} else {
				search.execute();
			}

			// Reached only in routing mode with an empty query: categories appear at once, and the
			// marker result replaces them if the text is still empty when the task finishes.
			if (query.equals("")) {
				setCategories();
			}
		}
	}
}
