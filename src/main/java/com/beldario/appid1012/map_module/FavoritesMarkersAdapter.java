/*
 * Binds an array of MarkersSorted entries to list rows, each showing a saved point's name,
 * distance, icon, description, favourite star and a route button. The constructor looks up one map
 * name, taken from the first entry's map_id, and every row shows it as its type label. getView
 * queries the route point and route tables for every row to decide whether the button opens the
 * point's route or starts choosing a route for it. A tap on a row either returns the point's
 * coordinates as the result of a FavoriteListActivity or FavoriteRouteMapActivity host, or opens
 * the contact page of a SuperMapActivity host. refreshListView swaps in a new array and redraws
 * the list.
 */
package com.beldario.appid1012.map_module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.beldario.appid1012.R;
import com.beldario.appid1012.display.TitleColorStore;
import com.beldario.appid1012.database.MapList;
import com.beldario.appid1012.database.RoutePointsTable;
import com.beldario.appid1012.database.RouteTable;
import com.beldario.appid1012.helper.IntentChooser;
import com.beldario.appid1012.helper.Settings;
import com.beldario.appid1012.map_module.route.FavoriteRouteMapActivity;
import com.beldario.appid1012.map_module.route.RouteActivity;

import java.util.HashMap;
import java.util.Locale;

public class FavoritesMarkersAdapter extends BaseAdapter {
	final String LOG_TAG = "MarkersAdapter";

	Context context;
	/**
	 * Rows in display order; getCount returns its length, so it must be non-null once the list
	 * asks for rows, and each entry's item map supplies keys such as name, latitude, longitude,
	 * server_id, id and description.
	 */
	MarkersSorted[] array;

	/**
	 * Set only when the context is a SuperMapActivity; it stays null otherwise, which is why every
	 * analytics sendEvent call below checks it first.
	 */
	SuperMapActivity superMapActivity;
	/**
	 * Read once at construction and used only to colour the distance text.
	 */
	int mainColor;
    FavoriteHelper favoriteHelper;
    /**
     * One label shared by all rows; it stays "" when the array is empty, the map table is missing
     * or no map row matches.
     */
    String itemTypeText = "";

    public FavoritesMarkersAdapter(Context context, MarkersSorted[] array) {
        this.context = context;
        if (this.context instanceof SuperMapActivity) {
            superMapActivity = (SuperMapActivity) this.context;
        }
		this.array = array;
		mainColor = new TitleColorStore(this.context).getTitleColor();

        // set marker type text
        MapList mapList = new MapList(context, new Settings().getDbFileName(context, LOG_TAG));
        String mapId = "";
        // Only the first entry's map_id is read, so every row gets the same label whatever its own
        // map_id; with a null or empty array mapId stays "" and the query is skipped.
        if (this.array != null && this.array.length > 0) {
            mapId = this.array[0].item.get("map_id");
        }
        // The query needs both an existing table and a non-empty id; the database is closed before
        // the rows are read.
        if (mapList.isTableExists() && (mapId != null) && !mapId.equals("")) {
            SparseArray<HashMap<String, String>> rows = mapList.select(new String[] {"map_name"}, "map_id=?", new String[] {
                    mapId}, null, null, null, null);
            mapList.closeDatabase();
            if (rows != null && rows.size() > 0) {
                // When several map rows share the id, only the first one's map_name is used.
                itemTypeText = rows.get(0).get("map_name");
            }
        }

        favoriteHelper = new FavoriteHelper(context);
	}

    /**
     * With a FavoriteListActivity or FavoriteRouteMapActivity host, the list acts as a picker:
     * latitude and longitude are parsed with Double.valueOf, which throws on null or non-numeric
     * strings, and sent back with the server id as RESULT_OK before the host finishes. Any other
     * host must be a SuperMapActivity, or the cast in the else branch throws ClassCastException.
     */
    final void open(final HashMap<String, String> item) {
        Activity activity = ((Activity) context);
        if (activity instanceof FavoriteListActivity || activity instanceof FavoriteRouteMapActivity) {
            Intent pointIntent = new Intent();
            pointIntent.putExtra("latitude", Double.valueOf(item.get("latitude")));
            pointIntent.putExtra("longitude", Double.valueOf(item.get("longitude")));
            pointIntent.putExtra("search_server_id", item.get("server_id"));
            activity.setResult(Activity.RESULT_OK, pointIntent);
            activity.finish();
        } else {
            ((SuperMapActivity) context).openContactPageActivity(item);
        }
    }

    /**
     * Builds an IntentChooser of kind "route" for the route's map id and keeps no reference to it.
     */
    final void openRoutePoints(final String mapId, final String name) {
        new IntentChooser(context, "route", mapId, "");
    }

    /**
     * Starts RouteActivity in selectable mode for this point's server id and waits for its result
     * through startActivityForResult on the host, which must be a FavoriteMapActivity for the cast
     * to succeed.
     */
    final void openRoutes(final String serverId) {
        Intent intent = new Intent(context, RouteActivity.class);
        intent.putExtra("is_selectable_action", true);
        intent.putExtra("server_id", serverId);
        ((FavoriteMapActivity) context).startActivityForResult(intent, 5444);
    }

	@Override
	public int getCount() {
		return array.length;
	}

	/**
	 * Rows are not reachable through the adapter; the listeners built in getView close over
	 * array[position].item directly.
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
        // A new holder is made on every call and all views are looked up again; convertView is
        // reused only to skip inflation.
        final ViewHolder viewHolder = new ViewHolder();
		final LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// If convertView is null, then a new layout is created from
		// favorite_markers_adapter.xml and passed to the method as a View object.
		if (convertView == null) {
			// Passing parent with false lets the row take the parent's layout params without
			// attaching it twice, since the ListView adds it itself.
			convertView = inflater.inflate(R.layout.favorite_markers_adapter, parent, false);
		}

		viewHolder.title = (TextView) convertView.findViewById(R.id.favorite_markers_adapter_title);
		viewHolder.cite = (TextView) convertView.findViewById(R.id.favorite_markers_adapter_cite);
        viewHolder.itemType = (TextView) convertView.findViewById(R.id.favorite_markers_adapter_type);
		viewHolder.icon = (ImageView) convertView.findViewById(R.id.favorite_markers_adapter_icon);
        viewHolder.favoriteButton = (ImageView) convertView.findViewById(R.id.favorite_markers_adapter_favorite_button);

        viewHolder.editButton = (ImageView) convertView.findViewById(R.id.favorite_markers_adapter_edit);

        viewHolder.description = (TextView) convertView.findViewById(R.id.favorite_markers_adapter_description);
        viewHolder.descriptionLayout = (LinearLayout) convertView.findViewById(R.id.favorite_markers_adapter_description_layout);
        viewHolder.open = (TextView) convertView.findViewById(R.id.favorite_markers_adapter_open);

        viewHolder.share = (ImageView) convertView.findViewById(R.id.favorite_markers_adapter_share);
        // Every listener below closes over this map, and each bind sets fresh listeners, so a
        // reused row never acts on the point it showed before.
        final HashMap<String, String> item = array[position].item;
        viewHolder.share.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // The shared text has the form name (lat, lng), for example "Cafe (52.1, 4.3)"; a
                // missing value appears as the word null.
                sendIntent.putExtra(Intent.EXTRA_TEXT, item.get("name") + " (" + item.get("latitude") + ", " + item.get("longitude") + ")");
                sendIntent.setType("text/plain");
                context.startActivity(sendIntent);
            }
        });

        String description = item.get("description");
        // A null or empty description hides its block; otherwise tapping the block opens
        // AddUserPointActivity for this point, just like the edit button.
        if (description == null || description.equals("")) {
            viewHolder.descriptionLayout.setVisibility(View.GONE);
        } else {
            viewHolder.descriptionLayout.setVisibility(View.VISIBLE);
            viewHolder.description.setText(description);
            viewHolder.descriptionLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, AddUserPointActivity.class);
                    intent.putExtra("id", item.get("id"));
                    context.startActivity(intent);
                }
            });
        }

        viewHolder.editButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (superMapActivity != null) {
                    superMapActivity.sendEvent("favorite map list", "edit button press");
                }

                Intent intent = new Intent(context, AddUserPointActivity.class);
                intent.putExtra("id", item.get("id"));
                context.startActivity(intent);
            }
        });

        // route point information
        RoutePointsTable routePointsTable = new RoutePointsTable(context);
        // The table is created first, so on a first run the existence check below passes and the
        // query runs against an empty table.
        routePointsTable.createTableIfNotExists();
        if (routePointsTable.isTableExists()) {
            // if the point belongs to a route, show the route name as Open button
            SparseArray<HashMap<String, String>> routePoint = routePointsTable.select(new String[] {"map_id"}, "server_id=?", new String [] {
                    item.get("server_id")
            });

            routePointsTable.closeDatabase();

            // A match means the point belongs to a route; the first route point's map_id is used
            // as the route id in the routes table.
            if (routePoint.size() > 0) {
                final HashMap<String, String> finRoutePoint = routePoint.get(0);

                RouteTable routeTable = new RouteTable(context);
                final SparseArray<HashMap<String, String>> routes = routeTable.select(new String[] {"name"},
                        "id=?", new String[] {
                                finRoutePoint.get("map_id")
                        });

                routeTable.closeDatabase();
                // The route's name, upper-cased, becomes the button text. When no route row
                // matches, neither the text nor the listener of open is set here.
                if (routes.size() > 0) {
                    viewHolder.open.setText(routes.get(0).get("name")
                            .toUpperCase()); // add name
                    viewHolder.open.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            if (superMapActivity != null) {
                                superMapActivity.sendEvent("favorite map list", "open route", "loads");
                            }
                            openRoutePoints(finRoutePoint.get("map_id"),
                                    routes.get(0).get("name"));
                        }
                    });
                }
            } else {
                // if the point is in no route, show Add button
                viewHolder.open.setText(
                        context.getString(R.string.no_route).toUpperCase());
                // A point in no route shows the no_route text, and a tap starts route selection
                // for its server id.
                viewHolder.open.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (superMapActivity != null) {
                            superMapActivity.sendEvent("favorite map list", "add point to route", "loads");
                        }
                        openRoutes(item.get("server_id"));
                    }
                });
            }
        }
        // favorite button information
        if (favoriteHelper.checkObjectIdInDB(item.get("server_id")) == 0) {
            // A result of 0 from checkObjectIdInDB picks the filled star drawable; any other value
            // picks the outline one.
            viewHolder.favoriteButton.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_star_grey600_24dp));
        } else {
            viewHolder.favoriteButton.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_star_outline_grey600_24dp));
        }
        // FavoriteHelper sets the star's click handling for this row's item, replacing the handler
        // bound for the previous row.
        favoriteHelper.setOnClickListenerFromMarkers(viewHolder.favoriteButton, item, null, null, false);

		Object object = item.get("name");
		// Without a name the title is not touched, so a reused row keeps its previous text.
		if (object != null) {
			viewHolder.title.setText(object.toString());
		}

		// set cite text color and cite format
		if (array[position].distance != 0) {
			// A distance of 0 leaves the cite text and colour as they were. With the default
			// country US or GB the value is divided by 1.609344, the kilometres per mile, so 3.2
			// becomes 1.99 miles; elsewhere it is shown unchanged with two decimals. String.format
			// uses the default locale, so the decimal mark may be a comma.
			if (Locale.getDefault().getCountry().equals("US") || Locale.getDefault().getCountry().equals("GB")) {
				float miles = (float) (array[position].distance / 1.609344);
				viewHolder.cite.setText(String.format("%.2f", miles) + " " + context.getString(R.string.default_mills));
			} else {
				viewHolder.cite.setText(String.format("%.2f", array[position].distance) + " " + context.getString(R.string.default_kilometers));
			}
			viewHolder.cite.setTextColor(mainColor);
		}

		String author = item.get("author");

		String iconUrl = item.get("icon_url");
        if (iconUrl != null && !iconUrl.equals("")) {
            // Picasso shows the placeholder while the image loads, and the icon is hidden
            // altogether when the row has no URL.
            viewHolder.icon.setVisibility(View.VISIBLE);
            Picasso.with(context).load(iconUrl).placeholder(R.drawable.ic_noimage_small).into(viewHolder.icon);
        } else {
            viewHolder.icon.setVisibility(View.GONE);
        }

        // Every row shows the same map name found in the constructor.
        if (itemTypeText != null && !itemTypeText.equals("")) {
            viewHolder.itemType.setText(itemTypeText);
        } else {
            viewHolder.itemType.setText("");
        }

		if (author != null && author.equals("Yelp")) {
		} else if (author != null && author.equals("Foursquare")) {

		}

		viewHolder.recommendedBookmark = (ImageView) convertView.findViewById(R.id.favorite_markers_adapter_recommended);
		String recommended = item.get("recommended");
		// Only a value that parses to 1 shows the bookmark; Integer.valueOf throws
		// NumberFormatException on a non-numeric string.
		if (recommended != null && (Integer.valueOf(recommended) == 1)) {
			viewHolder.recommendedBookmark.setVisibility(View.VISIBLE);
		} else {
			viewHolder.recommendedBookmark.setVisibility(View.GONE);
		}

		Activity activity = ((Activity) context);

		// A tap anywhere else on the row goes through open, which either returns the point to the
		// host or shows its contact page.
		convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                open(item);
			}
		});

		return convertView;
	}

	/**
	 * Holds the row's views for one getView call only; it is not stored as a tag on the row.
	 */
	static class ViewHolder {
		TextView title;
		TextView cite;
        TextView itemType;
		ImageView icon;
        ImageView editButton;
        ImageView share;
		TextView description;
        TextView open;
        LinearLayout descriptionLayout;
		ImageView recommendedBookmark;
        ImageView favoriteButton;
	}

	/**
	 * Replaces the array reference, then notifyDataSetChanged makes the list call getCount and
	 * getView again for the new entries.
	 */
	public void refreshListView(MarkersSorted[] arr) {
		array = arr;
		notifyDataSetChanged();
	}
}
