/*
 * Lists clicked region ids. Each row shows the name that openRegion saved under
 * "region_bind_activity_name_" plus the id, and a download icon loaded with Picasso. The row count
 * follows regionIds; getItem and getItemId expose no data, so callers must map positions to ids
 * themselves.
 */
package com.beldario.appid1012.binder_module;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.beldario.appid1012.R;
import com.beldario.appid1012.helper.MyPreferencesManager;

import java.util.ArrayList;

public class RegionAdapter extends BaseAdapter {
    Context context;
    ArrayList<String> regionIds;
    MyPreferencesManager preferences;
    /**
     * These fields are overwritten on every getView call and hold only the last bound row's views.
     */
    ImageView iconView;
    TextView nameView;


    RegionAdapter(Context context,  ArrayList<String> regionIds) {
        this.context = context;
        this.regionIds = regionIds;
        this.preferences = new MyPreferencesManager(context);
    }

    @Override
    public int getCount() {
        return regionIds.size();
    }

    @Override
    public Object getItem(int position) {
        // Callers must look up regionIds by position, because no item is returned here.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);

        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.standart_listview_item, parent, false);
        }
        nameView = (TextView) convertView.findViewById(R.id.standart_listview_item_text);
        nameView.setText(preferences.loadStringPreferences("region_bind_activity_name_" + regionIds.get(position)));

        iconView = (ImageView) convertView.findViewById(R.id.standart_listview_item_icon);
        // Made visible on every bind, including recycled rows, before Picasso fills the image.
        iconView.setVisibility(View.VISIBLE);
        Picasso.with(context).load(R.drawable.ic_file_download_black_24dp).into(iconView);

        return convertView;
    }
}
