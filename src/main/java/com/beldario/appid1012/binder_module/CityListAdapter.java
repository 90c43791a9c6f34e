/*
 * Feeds a two-level expandable list. Group rows show the "groupName" of each map in groups, and
 * child rows show the "cityName" of maps in children, where children.get(i) holds the rows under
 * group i. Both kinds of row reuse one list-item layout. Group rows also show an arrow icon that
 * changes with the expanded state. getGroupCount counts groups, but getChildrenCount and getGroup
 * index children, so the two lists must stay index-aligned.
 */
package com.beldario.appid1012.binder_module;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.appid1012.R;

import java.util.ArrayList;
import java.util.Map;

public class CityListAdapter extends BaseExpandableListAdapter{
    Context context;
    ArrayList<Map<String, String>> groups;
    ArrayList<ArrayList<Map<String, String>>> children;
    ArrayList<Map<String, String>> cityList;

    public CityListAdapter (Context context, ArrayList<Map<String, String>> groups, ArrayList<ArrayList<Map<String, String>>> children, ArrayList<Map<String, String>> cityList) {
        this.context = context;
        this.groups = groups;
        this.children = children;
        this.cityList = cityList;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Child positions are used directly as list indexes, and getChildId returns the same
        // position.
        return children.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; only its text is rewritten below.
        if (convertView == null) {
            convertView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.standart_listview_item, parent, false);

        }

        TextView textInChild = (TextView) convertView.findViewById(R.id.standart_listview_item_text);
        textInChild.setText(children.get(groupPosition).get(childPosition).get("cityName"));

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return children.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Returns the group's list of child maps from children, not its entry in groups.
        return children.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        // If children has fewer entries than groups, getChildrenCount throws for the extra groups.
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.standart_listview_item, parent, false);
        }

        TextView textInGroup = (TextView) convertView.findViewById(R.id.standart_listview_item_text);
        textInGroup.setText(groups.get(groupPosition).get("groupName"));

        ImageView arrowImage = (ImageView) convertView.findViewById(R.id.standart_listview_item_icon);
        // Set on every bind because the same layout is also used for child rows.
        arrowImage.setVisibility(View.VISIBLE);
        if (isExpanded) {
            arrowImage.setImageResource(R.drawable.ic_chevron_right_grey600_24dp);
        } else {
            arrowImage.setImageResource(R.drawable.ic_expand_more_grey600_24dp);
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, so they are not stable across data changes.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
