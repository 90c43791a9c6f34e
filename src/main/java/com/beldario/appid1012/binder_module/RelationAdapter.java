/*
 * Shows each entry of a JSON array of relations as a list row with its "name". The row at
 * selectedPosition gets a visible icon. updateRelations swaps in a new array and refreshes the
 * list, but selectedPosition keeps the value given to the constructor.
 */
package com.beldario.appid1012.binder_module;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.appid1012.R;

public class RelationAdapter extends BaseAdapter {
    Context context;
    /**
     * These are overwritten on every getView call and refer only to the last bound row.
     */
    TextView nameView;
    ImageView iconView;
    org.json.simple.JSONArray relations;
    int selectedPosition;

    public RelationAdapter(Context context, org.json.simple.JSONArray relations, int selectedPosition) {
        this.context = context;
        this.relations = relations;
        this.selectedPosition = selectedPosition;
    }

    /**
     * Calls notifyDataSetChanged so the list re-reads getCount and rebinds its rows from the new
     * array.
     */
    public void updateRelations(org.json.simple.JSONArray relations) {
        this.relations = relations;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return relations.size();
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
        LayoutInflater layoutInflater = LayoutInflater.from(context);

        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.standart_listview_item, parent, false);
        }

        nameView = (TextView) convertView.findViewById(R.id.standart_listview_item_text);

        iconView = (ImageView) convertView.findViewById(R.id.standart_listview_item_icon);
        // INVISIBLE, not GONE, keeps the icon's space, and both branches run on every bind so
        // recycled rows never keep a stale marker.
        if (position == selectedPosition) {
            iconView.setVisibility(View.VISIBLE);
        } else {
            iconView.setVisibility(View.INVISIBLE);
        }

        // A null entry or a missing name returns early, leaving whatever text a recycled row
        // already had.
        org.json.simple.JSONObject relation = (org.json.simple.JSONObject) relations.get(position);
        if (relation == null) {
            return convertView;
        }
        Object relationName = relation.get("name");
        if (relationName == null) {
            return convertView;
        }
        nameView.setText(relationName.toString());

        return convertView;
    }
}
