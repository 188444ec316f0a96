/*
 * Feeds an ExpandableListView from the caller's list of MenuNavigationModel. Each group row shows
 * the model's image resource and title, and each child row shows merchant_name from one JSON
 * object in that model's array. The list is held by reference, so changes to it show after
 * notifyDataSetChanged.
 */
package com.dorlavik.dorlavik;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.ArrayList;

/** Drawer menu: one group per MenuNavigationModel, its children the merchants in getJsonArray(). */
public class MenuNavigationAdapter extends BaseExpandableListAdapter {
    Context context;
    ArrayList<MenuNavigationModel> menu;

    public MenuNavigationAdapter(Context context, ArrayList<MenuNavigationModel> menu) {
        this.context = context;
        this.menu = menu;
    }

    @Override
    public int getGroupCount() {
        return menu.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every model needs a non-null array, since the child count is read straight from its
        // length; an empty array gives a group with no children.
        return menu.get(groupPosition).getJsonArray().length();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return menu.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // optJSONObject returns null for an index that is not a JSON object, and getChildView
        // casts and reads this result, so every array element must be an object.
        return menu.get(groupPosition).getJsonArray().optJSONObject(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A recycled row is reused as is and only a missing one is inflated; both then get their
        // image and text set.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.menu_navigation_group, parent, false);
        }
        MenuNavigationModel item = menu.get(groupPosition);
        ((ImageView) convertView.findViewById(R.id.menu_group_imageview)).setImageResource(item.getImage());
        ((TextView) convertView.findViewById(R.id.menu_group_textview)).setText(item.getTitle());
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.menu_navigation_child, parent, false);
        }
        // optString lets a row without merchant_name be shown instead of throwing.
        JSONObject merchant = (JSONObject) getChild(groupPosition, childPosition);
        ((TextView) convertView.findViewById(R.id.menu_child_textview)).setText(merchant.optString("merchant_name"));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning true lets child clicks reach the list's child click listener.
        return true;
    }
}
