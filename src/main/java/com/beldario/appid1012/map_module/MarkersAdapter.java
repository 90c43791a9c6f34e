/*
 * Renders a sorted array of markers as list rows, with an ad row wherever an entry has no item.
 * Marker rows show name, icon, distance in miles or kilometres by locale, a type name looked up by
 * map id, a description and a favourite star whose clicks FavoriteHelper handles. The constructor
 * reads the route table and favourite count once to set the route flag and the two circle views;
 * row clicks either hand the marker back as an activity result or open its contact page.
 * refreshListView swaps in a new array and redraws.
 */
package com.beldario.appid1012.map_module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.flurry.android.FlurryAgent;
import com.beldario.appid1012.R;
import com.beldario.appid1012.database.MapList;
import com.beldario.appid1012.database.RouteTable;
import com.beldario.appid1012.display.TitleColorStore;
import com.beldario.appid1012.helper.Settings;
import com.beldario.appid1012.map_module.route.FavoriteRouteMapActivity;
import com.beldario.appid1012.promo.NativeAdsHelper;

import java.util.HashMap;
import java.util.Locale;

public class MarkersAdapter extends BaseAdapter {

    /**
     * Filled fresh in each getView call and not kept as a view tag.
     */
    static class ViewHolder {
        TextView title;
        ImageView icon;
        TextView distanceTv;
        TextView itemType;
        ImageView favoriteButton;
        TextView descriptionTv;
    }

    Context context;
    /**
     * Cache from map_id to map_name, filled lazily by getTypeByMapId and kept for the adapter's
     * lifetime.
     */
    HashMap<String,String> itemTypes = new HashMap<String,String>();
    /**
     * An entry whose item is null marks an ad slot.
     */
    MarkersSorted[] array;
    int mainColor;
    /**
     * id and name rows from the route table; left null when that table does not exist.
     */
    SparseArray<HashMap<String, String>> routes;

    /**
     * True only when the route table exists and has at least one row; fixed at construction and
     * passed to each favourite button.
     */
    boolean isUserHaveRoutes = false;

    CircleView circleView;
    CircleSmallView circleSmallView;

    FavoriteHelper favoriteHelper;

    NativeAdsHelper nativeAdsHelper;

    public MarkersAdapter(Context context, MarkersSorted[] array, CircleView circleView, CircleSmallView circleSmallView) {
        this.context = context;
        this.array = array;
        TitleColorStore titleColorStore = new TitleColorStore(this.context);
        mainColor = titleColorStore.getTitleColor();
        this.circleView = circleView;
        this.circleSmallView = circleSmallView;

        RouteTable routeTable = new RouteTable(this.context);
        if(routeTable.isTableExists()){
            routes = routeTable.select(new String[] {"id", "name"}, "id ASC");

            if(routes.size()>0){
                isUserHaveRoutes = true;
            }
        }
        // The database is closed whether or not the table was found.
        routeTable.closeDatabase();


        //обработка кнопки избранное
        favoriteHelper = new FavoriteHelper(context);
        // The count is read once here; the big circle shows it and vibrates when it is zero.
        final int favoriteCount = favoriteHelper.getFavoriteCount();

        if(circleView!=null){
            circleView.setCircleText(favoriteCount + "");

            if(favoriteCount==0){
                circleView.startVibration();
            }
        }


        //Если в Избранном уже лежат точки - пришло время для маршрутов.
        if(circleSmallView!=null && favoriteCount>0 && !isUserHaveRoutes){
            // The small circle is shown only when there are favourites but no routes yet.
            circleSmallView.showCircleWithAnimate();
        }

        nativeAdsHelper = new NativeAdsHelper(context);

        Log.d("MarkersAdapter", "array.length 1 = " + array.length);
    }



    /**
     * Returns "" for a null or empty mapId. A cache miss, or a cached empty name, queries the map
     * list table for map_name with that id and caches the first result; when nothing matches, the
     * null from the cache lookup is returned.
     */
    private String getTypeByMapId(String mapId){
        String name = "";

        if(mapId!=null && !mapId.equals("")){
            name = itemTypes.get(mapId);

            if(name==null || name.equals("")) {

                // Each lookup opens its own MapList connection and closes it below, even when the
                // table is missing.
                MapList mapList = new MapList(context, new Settings().getDbFileName(context, "MarkersAdapter"));
                if (mapList.isTableExists()) {
                    SparseArray<HashMap<String, String>> record = mapList.select(
                            new String[]{"map_name"},
                            "map_id=?", new String[]{mapId},
                            null, null, null, null);

                    if(record!=null && record.size()>0) {
                        name = record.get(0).get("map_name");
                        itemTypes.put(mapId, name);
                    }
                }
                mapList.closeDatabase();
            }
        }
        return name;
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

        final HashMap<String, String> item = array[i].item;

        // Ad rows ignore convertView. If the ad view cannot be built, a blank FrameLayout takes the
        // slot, so the list keeps its length and the view is never reused as a marker row.
        if(item==null) {
            try {
                view = nativeAdsHelper.getAdView(inflater, viewGroup);
            } catch (IllegalArgumentException e) {
                FlurryAgent.onError("ads", "getAdForList", e);
                view = new FrameLayout(context);
            }
        } else {

            ViewHolder holder = new ViewHolder();
            // A recycled FrameLayout, such as the blank ad fallback, is not a marker layout, so a
            // new row is inflated instead.
            if (view == null || view instanceof FrameLayout) {
                view = inflater.inflate(R.layout.contacts_listview_item, viewGroup, false);
            }

            holder.title = (TextView) view.findViewById(R.id.contacts_listview_title);
            holder.icon = (ImageView) view.findViewById(R.id.contacts_listview_icon);
            holder.distanceTv = (TextView) view.findViewById(R.id.contacts_listview_cite);
            holder.itemType = (TextView) view.findViewById(R.id.contacts_listview_type);
            holder.descriptionTv = (TextView) view.findViewById(R.id.markers_adapter_description);
            holder.favoriteButton = (ImageView) view.findViewById(R.id.contacts_listview_favorite_button);


            //---------  Title + icon   -----------//
            Object name = item.get("name");


            // A missing name leaves the title as the recycled view had it.
            if (name != null) {
                holder.title.setText(name.toString());
            }

            String iconUrl = item.get("icon_url");
            // Without an icon URL the icon is hidden; otherwise Picasso shows a placeholder and
            // loads the image into it.
            if (iconUrl != null && !iconUrl.equals("")) {

                holder.icon.setVisibility(View.VISIBLE);

                Picasso
                        .with(context)
                        .load(iconUrl)
                        .placeholder(R.drawable.ic_noimage_small)

                        .into(holder.icon);
            } else {
                holder.icon.setVisibility(View.GONE);
            }


            ///-----------------  Distance   -----------//
            if (array[i].distance != 0) {

                String country = Locale.getDefault().getCountry();

                // US and GB locales get miles: 5.0 / 1.609344 ≈ 3.107, shown as "3.11". Others get
                // the raw value with the kilometre label. String.format uses the default locale,
                // so the decimal separator may be a comma.
                if (country.equals("US") || country.equals("GB")) {
                    float miles = (float) (array[i].distance / 1.609344);

                    holder.distanceTv.setText(String.format("%.2f", miles) + " " + context.getString(R.string.default_mills));
                } else {
                    holder.distanceTv.setText(String.format("%.2f", array[i].distance) + " " + context.getString(R.string.default_kilometers));
                }

                holder.distanceTv.setTextColor(mainColor);
            } else {
                holder.distanceTv.setText("");
            }


            ///-----------------  ItemType   -----------//

            String mapId = item.get("map_id");
            // May be empty or null; see getTypeByMapId.
            String typeName = getTypeByMapId(mapId);
            holder.itemType.setText(typeName);

            //--  Description
            Object objDescription = item.get("description");

            // A null or empty description hides the field so it takes no space.
            if (objDescription != null && !objDescription.equals("")) {
                holder.descriptionTv.setVisibility(View.VISIBLE);
                holder.descriptionTv.setText(objDescription.toString());
            } else {
                holder.descriptionTv.setVisibility(View.GONE);
            }

            final String serverId = item.get("server_id");
            // Filled star when server_id is already among favourites, outline otherwise; Picasso
            // loads the drawable resource.
            if (favoriteHelper.checkObjectIdInDBFast(serverId)) {
                Picasso
                        .with(context)
                        .load(R.drawable.ic_star_black_36dp)

                        .into(holder.favoriteButton);
            } else {
                Picasso
                        .with(context)
                        .load(R.drawable.ic_star_border_black_36dp)
                        .into(holder.favoriteButton);
            }

            // FavoriteHelper sets the star's click handler and receives both circle views and the
            // route flag, as read in the constructor.
            favoriteHelper.setOnClickListenerFromMarkers(holder.favoriteButton, item, circleView, circleSmallView, isUserHaveRoutes);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // item is final, so the listener opens the marker bound to this row.
                    open(item);
                }
            });


        }
        return view;
    }

    void open(HashMap<String, String> item) {

        // context must be an Activity. Picker screens (the favourite list and favourite route map)
        // get the marker back as an OK result and close; latitude and longitude must be numeric
        // strings, since Double.valueOf throws on null or bad input. Any other activity must be a
        // SuperMapActivity, which opens the marker's contact page.
        Activity activity = (Activity) context;
        if(activity instanceof FavoriteListActivity || activity instanceof FavoriteRouteMapActivity){
            Intent intent = new Intent();
            //передаем выбранный объект обратно
            intent.putExtra("latitude", Double.valueOf(item.get("latitude")));
            intent.putExtra("longitude", Double.valueOf(item.get("longitude")));
            intent.putExtra("name", item.get("name"));
            intent.putExtra("search_server_id", item.get("server_id"));
            //отправляем результат работы обратно
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        } else {
            ((SuperMapActivity)context).openContactPageActivity(item);
        }
    }


    public void refreshListView(MarkersSorted[] array) {
        // The array is held by reference, not copied, and notifyDataSetChanged redraws from it.
        this.array = array;

        Log.d("MarkersAdapter", "array.length 2 = " + array.length);

        this.notifyDataSetChanged();
    }


}
