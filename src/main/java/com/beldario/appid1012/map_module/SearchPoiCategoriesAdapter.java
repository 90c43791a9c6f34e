/*
 * Binds category rows, each a string map, to list items that show the row's "map_name" and react
 * to taps. Inside an EasyMapActivity, a tap passes the row's "map_id" to openCategoryInsideList,
 * which rewrites that activity's map fields. In any other host, a tap logs an event when the host
 * is a SearchActivity, then opens the map through IntentChooser, but only when the row has a name.
 */
package com.beldario.appid1012.map_module;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beldario.appid1012.R;
import com.beldario.appid1012.helper.IntentChooser;
import com.beldario.appid1012.map_module.easymap.EasyMapActivity;

import java.util.HashMap;

public class SearchPoiCategoriesAdapter extends BaseAdapter {	
	final String LOG_TAG = "SearchPoiCategories";
	Context context;
	/**
	 * getView looks rows up with get(position), so the keys are expected to run from 0 to size
	 * minus one.
	 */
	SparseArray<HashMap<String, String>> array;
	TextView title;
	/**
	 * Chooses which EasyMapActivity field a tap sets: true sets mapIdFirst and reloads the
	 * catalog, false sets mapId and refreshes the fragments.
	 */
	boolean isPrimaryCategory;

	public SearchPoiCategoriesAdapter(Context context,
			SparseArray<HashMap<String, String>> arr,
			boolean isPrimaryCategory) {
		this.context = context;
		this.array = arr;
		this.isPrimaryCategory = isPrimaryCategory;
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
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.search_poi_categories_item,
					parent, false);
		}

		title = (TextView) convertView
				.findViewById(R.id.search_poi_categories_item_title);
		final HashMap<String, String> map = array.get(position);
		final Object name = map.get("map_name");
		
		if (name != null) {
			title.setText(name.toString());
		}

		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String mapId = map.get("map_id");
				if (context instanceof EasyMapActivity) {
					openCategoryInsideList(mapId);
				} else {
					if (context instanceof SearchActivity) {
						((SearchActivity) context).sendEvent("search_category",
								"button_press", map.get("map_name"));
					}
					if (name != null) {
						new IntentChooser(context, "map", mapId, name.toString());
					}
				}
			}
		});

		return convertView;
	}

	/**
	 * Parameters are cleared before either id is set, so values from an earlier selection don't
	 * carry into the new one. getView calls this only after checking that the context is an
	 * EasyMapActivity, so the cast holds.
	 */
	final void openCategoryInsideList(String mapId) {
		Log.d(LOG_TAG, "mapId = " + mapId);
		EasyMapActivity activity = (EasyMapActivity) this.context;
		if (activity != null) {
			activity.clearParameters();
			if (isPrimaryCategory) {
				activity.mapIdFirst = mapId;
				activity.setCatalog();
			} else {
				activity.mapId = mapId;
				activity.refreshAllPossibleFragments(true, true);
			}
		}
	}
}
