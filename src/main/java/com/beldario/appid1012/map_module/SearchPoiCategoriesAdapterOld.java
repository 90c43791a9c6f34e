/*
 * Lists category rows keyed by "title" and "button_id", showing each title in a list item. Each
 * item gets a background that turns lavender when pressed or focused and is white otherwise. A tap
 * logs a search event when the host is a SearchActivity, then opens the map whose id is the row's
 * "button_id" through IntentChooser.
 */
package com.beldario.appid1012.map_module;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beldario.appid1012.R;
import com.beldario.appid1012.helper.IntentChooser;

import java.util.HashMap;

public class SearchPoiCategoriesAdapterOld extends BaseAdapter {
	final String LOG_TAG = "MarkersAdapter";
	Context context;
	SparseArray<HashMap<String, String>> array;
	TextView title;
	/**
	 * These drawables are rebuilt on every getView call, so each row gets its own
	 * StateListDrawable rather than sharing one across recycled views. The fields only ever hold
	 * the most recent set.
	 */
	StateListDrawable states;
	ShapeDrawable normalSd, focusedSd, pressedSd;

	public SearchPoiCategoriesAdapterOld(Context c,
			SparseArray<HashMap<String, String>> arr) {
		context = c;
		array = arr;
	}

	@Override
	public int getCount() {
		return array.size();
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
		Log.d(LOG_TAG, "getView");
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (convertView == null) {
			// Inflating with a null root means the layout params declared on the item layout's
			// root are not applied.
			convertView = inflater.inflate(R.layout.search_poi_categories_item, null);
		}

		// Create the state list drawable
		states = new StateListDrawable();

		// Drawable for pressed state
		pressedSd = new ShapeDrawable(new RectShape());
		pressedSd.getPaint().setColor(
				context.getResources().getColor(R.color.Lavender));
		states.addState(new int[] { android.R.attr.state_pressed }, pressedSd);

		// Drawable for focused state
		focusedSd = new ShapeDrawable(new RectShape());
		focusedSd.getPaint().setColor(
				context.getResources().getColor(R.color.Lavender));
		states.addState(new int[] { android.R.attr.state_focused }, focusedSd);

		// Drawable for unfocused,not pressed state
		normalSd = new ShapeDrawable(new RectShape());
		normalSd.getPaint().setColor(Color.WHITE);
		// An empty state set matches every state, so this entry has to come last.
		// StateListDrawable uses the first entry that matches, so if this were added first, the
		// pressed and focused colours would never show.
		states.addState(new int[] {}, normalSd);

		// Set the state list drawable as background
		convertView.setBackgroundDrawable(states);
		
		title = (TextView) convertView
				.findViewById(R.id.search_poi_categories_item_title);
		// Rows are fetched by position as a SparseArray key, so the keys are expected to be 0
		// through size minus one.
		final HashMap<String, String> map = array.get(position);
		final String name = map.get("title");
		if (name != null) {
			title.setText(name.toString());
		}
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (context instanceof SearchActivity) {
					((SearchActivity) context).sendEvent("search_category", "button_press", map.get("title"));
				}
				// A row without a title opens its map without one.
				new IntentChooser(context, "map", map.get("button_id"), name);
			}
		});
		return convertView;
	}
}
