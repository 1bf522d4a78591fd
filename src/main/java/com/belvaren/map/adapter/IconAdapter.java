/*
 * Backs a list of pin icons; each row shows a drawable, a description and the icon's key. The
 * constructor looks up every key in the given list in MapConstants.PIN_ICON_DRAWABLES once and
 * caches the drawable in iconMap. getView then reuses rows through a ViewHolder stored under
 * R.id.TAG_VIEW_HOLDER and fills them from that cache and from MapConstants.PIN_ICON_DESCRIPTIONS.
 */
package com.belvaren.map.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvaren.map.util.MapConstants;
import com.belvaren_marlin.R;

import java.util.ArrayList;
import java.util.HashMap;

public class IconAdapter extends BaseAdapter {

    HashMap<String, Drawable> iconMap;
    private ArrayList<String> names;
    private LayoutInflater inflater;

    public IconAdapter(ArrayList<String> iconList, Context ctx) {
        inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The list is kept by reference, not copied, so later changes to it alter getCount and
        // getItem without refreshing the cached drawables.
        names = iconList;
        iconMap = new HashMap<>(iconList.size());

        for (int i = 0; i < iconList.size(); i++) {
            String pinName = iconList.get(i);
            iconMap.put(pinName, ctx.getResources().getDrawable(MapConstants.PIN_ICON_DRAWABLES.get(pinName)));
        }
    }

    @Override
    public int getCount() {
        return names.size();
    }

    @Override
    public Object getItem(int position) {
        return names.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are list positions, so they change whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        IconAdapter.ViewHolder holder;

        if (convertView != null) {
            // A recycled row carries the holder set when it was inflated, so findViewById runs
            // only once per row view.
            holder = (ViewHolder) convertView.getTag(R.id.TAG_VIEW_HOLDER);
        } else {
            convertView = inflater.inflate(R.layout.item_list_marker_icon, parent, false);

            holder = new ViewHolder();
            holder.descriptionView = (TextView) convertView.findViewById(R.id.pinDialog_textView_icon_description);
            holder.iconView = (ImageView) convertView.findViewById(R.id.pinDialog_imageView_icon);
            holder.valueView = (TextView) convertView.findViewById(R.id.pinDialog_textView_key_value);

            convertView.setTag(R.id.TAG_VIEW_HOLDER, holder);
        }

        String iconName = names.get(position);
        // A null key leaves the row showing whatever the recycled view last displayed.
        if (iconName != null) {
            holder.iconView.setImageDrawable(iconMap.get(iconName));
            holder.descriptionView.setText(MapConstants.PIN_ICON_DESCRIPTIONS.get(iconName));
            holder.valueView.setText(iconName);
        }

        return convertView;
    }

    private class ViewHolder {
        TextView descriptionView;
        TextView valueView;
        ImageView iconView;
    }
}
