/*
 * Binds search results in two modes, chosen per entry by whether it has a "map_name" value.
 * Category rows show that name in large plain text, and a tap hands the map id and name to
 * IntentChooser. Object rows show a bold name, a category label, a distance and a favorite
 * bookmark. A tap on an object row returns the coordinates, name and server id to the
 * SearchActivity and finishes it. The category label comes from a lookup in the MapList table when
 * that table exists, and from the MainMenu table otherwise. The database file name is resolved
 * once in the constructor, and each object row runs its own query while it is being bound.
 */
package com.beldario.appid1012.map_module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.appid1012.R;
import com.beldario.appid1012.database.DbManager;
import com.beldario.appid1012.database.MainMenu;
import com.beldario.appid1012.database.MapList;
import com.beldario.appid1012.display.TitleColorStore;
import com.beldario.appid1012.helper.IntentChooser;
import com.beldario.appid1012.helper.MyPreferencesManager;
import com.beldario.appid1012.helper.Settings;

import java.util.HashMap;
import java.util.Locale;

public class SearchPoiAdapter extends BaseAdapter {

	final String LOG_TAG = "SearchPoiAdapter";

	SparseArray<HashMap<String, String>> array;

	TextView title;
	TextView typeText;
	TextView cite;
	ImageView favoriteBookmark;

	StateListDrawable states;
	ShapeDrawable pressedSd;
	ShapeDrawable normalSd;
	ShapeDrawable focusedSd;

	Context context;

	DbManager mainMenuDb;
	DbManager mapList;
	
	/**
	 * Set once in the constructor; every MapList and MainMenu opened in getView uses this file.
	 */
	String mainDbFileName = "";

	public SearchPoiAdapter(Context context,
			SparseArray<HashMap<String, String>> array) {
		super();
		this.context = context;
		this.array = array;

		mainDbFileName = new Settings().getDbFileName(context, LOG_TAG); 
	}

	@Override
	public int getCount() {

		return this.array.size();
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
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (convertView == null) {
			// With a null parent, the root layout parameters from the XML are not applied to the
			// inflated row.
			convertView = inflater.inflate(R.layout.search_poi_item, null);
		}

		// selector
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
		// The empty state set matches any state, so it is added last and acts as the white
		// default.
		states.addState(new int[] {}, normalSd);

		convertView.setBackgroundDrawable(states);
		// end selector

		title = (TextView) convertView.findViewById(R.id.search_poi_title);
		cite = (TextView) convertView.findViewById(R.id.search_poi_cite);
		typeText = (TextView) convertView.findViewById(R.id.search_poi_type);
		favoriteBookmark = (ImageView) convertView
				.findViewById(R.id.search_poi_favorite);

		// SparseArray.get returns null for a missing key, and the row is then returned without any
		// of its fields being set.
		final HashMap<String, String> map = this.array.get(position);

		if (map != null) {

			// if map_name is not null than we enable category mode
			final String mapName = map.get("map_name");
			if (mapName == null) {
				// default mode
				
				mapList = new MapList(context, mainDbFileName);
				
				TitleColorStore store = new TitleColorStore(context);
				int color = store.getTitleColor();

				
				if (mapList.isTableExists()) {
					Log.d(LOG_TAG, "mapId= "+map.get("map_id"));
					String columns[] = { "map_name" };
					SparseArray<HashMap<String, String>> rows;
					// This looks up the map_name whose map_id equals the entry's "map_id" and uses
					// only the first row. The database is closed before the rows are read, so the
					// result must already be held in the returned array.
					rows = mapList.select(columns, "map_id=?",
							new String[] { map.get("map_id") }, null, null, null, null);
					mapList.closeDatabase();
					
					if(rows != null && rows.size() > 0){
						// here we set type category name
						HashMap<String,String> row = rows.get(0);
						typeText.setText(row.get("map_name"));						
						typeText.setTextColor(color);
						typeText.setVisibility(View.VISIBLE);
					}else{
						// With no match the label is hidden, so a recycled row does not keep an
						// earlier category.
						typeText.setVisibility(View.GONE);
					}
					
				} else {
					
					mainMenuDb = new MainMenu(context, mainDbFileName);
					
					String columns[] = { "title" };
					SparseArray<HashMap<String, String>> rows;
					// The fallback matches button_id against the entry's map_id and shows the menu
					// title as the category.
					rows = mainMenuDb.select(columns, "button_id=?",
							new String[] { map.get("map_id") }, null, null, null, null);
					mainMenuDb.closeDatabase();
					
					if(rows != null && rows.size() > 0){
						// here we set type category name						
						HashMap<String,String> row = rows.get(0);
						typeText.setText(row.get("title"));
						typeText.setTextColor(color);
						typeText.setVisibility(View.VISIBLE);
					}else{
						typeText.setVisibility(View.GONE);
					}	
				}

				final Object nameValue = map.get("name");
				if (nameValue != null) {
					title.setText(nameValue.toString());
					// Size and typeface are set in both modes because a recycled view can move
					// between object rows (16, bold) and category rows (20, plain).
					title.setTextSize(16);
					title.setTypeface(Typeface.DEFAULT_BOLD);
				}

				Object distanceValue = map.get("distance");
				if (distanceValue != null && !distanceValue.toString().equals(""))
				{
					// The value is taken as kilometers and printed as is outside US and GB, for
					// example "3.2" becomes "3.20"; in US and GB it becomes 3.2 / 1.609344 ≈ 1.99
					// miles.
					float distance = Float.parseFloat(distanceValue.toString());
					cite.setVisibility(View.VISIBLE);
					if (Locale.getDefault().getCountry().equals("US")
							|| Locale.getDefault().getCountry().equals("GB")) {
						double miles = distance / 1.609344;
						miles = (float) miles;
						cite.setText(String.format("%.2f", miles) + " "
								+ context.getString(R.string.default_mills));
					} else {
						cite.setText(String.format("%.2f", distance) + " "
								+ context.getString(R.string.default_kilometers));
					}
				}else{
					// A missing or empty distance clears the text but leaves the view's visibility
					// unchanged.
					cite.setText("");
				}

				String favoriteValue = map.get("favorite");
				// The bookmark is shown only when the value parses to 1; a non-numeric value
				// throws NumberFormatException from Integer.valueOf.
				if (favoriteValue != null && !favoriteValue.equals("")
						&& Integer.valueOf(favoriteValue) == 1) {
					favoriteBookmark.setVisibility(View.VISIBLE);
				} else {
					favoriteBookmark.setVisibility(View.GONE);
				}

				// Coordinates are parsed while the row is bound, so a malformed value fails in
				// getView rather than on a tap.
				final double latitude = Double.valueOf(map
						.get("latitude"));
				final double longitude = Double.valueOf(map
						.get("longitude"));

				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {

						// The event is sent only when the context is a SearchActivity, but the
						// result path below casts it without that check.
						if (context instanceof SearchActivity) {
							final SearchActivity activity = (SearchActivity) context;
							activity.sendEvent("search", "poi search by name",
									"finish search object");
						}

						Intent intent = new Intent();

						intent.putExtra("latitude", latitude);
						intent.putExtra("longitude", longitude);
						intent.putExtra("name", nameValue.toString());

						// The stored server_id string is passed through and is null when the entry
						// has none.
						intent.putExtra("search_server_id", map.get("server_id"));

						SearchActivity activity = (SearchActivity) context;

						activity.setResult(Activity.RESULT_OK, intent);

						MyPreferencesManager preferencesManager = new MyPreferencesManager(
								context);
						preferencesManager.saveFloatPreferences(
								"last_latitude", 0f);
						preferencesManager.saveFloatPreferences(
								"last_longitude", 0f);
						preferencesManager.saveIntPreferences("last_zoom", 0);

						activity.finish();

					}
				});

			} else {

				// show map category item
				title.setText(mapName);
				title.setTextSize(20);
				title.setTypeface(Typeface.DEFAULT);

				cite.setVisibility(View.GONE);

				typeText.setVisibility(View.GONE);

				favoriteBookmark.setVisibility(View.GONE);

				// Category rows hide the distance, label and bookmark, and their click sets no
				// result and does not finish the activity.
				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						if (context instanceof SearchActivity) {
							final SearchActivity activity = (SearchActivity) context;
							activity.sendEvent("search", "poi search by name",
									"finish search category");
						}

						// The map id and category name go to IntentChooser, and nothing else is
						// done with the created object here.
						new IntentChooser(context, "map",
								map.get("map_id"), mapName);

					}
				});

			}

		}

		return convertView;
	}
}
