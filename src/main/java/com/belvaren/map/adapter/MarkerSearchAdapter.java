/*
 * List adapter for searching map markers. It keeps the full list in markers and the subset on
 * screen in filteredMarkers, which MarkerFilter replaces after each query; getCount, getItem and
 * getView read only filteredMarkers. setMarkers and removeMarker act on markers, so the displayed
 * list follows them only when MarkerFilter republishes, or at once when an empty query has made
 * both fields the same list. Pin drawables, the expand icon, the coordinate format and the axis
 * labels are loaded once in the constructor and shared with MarkerFilter through package-private
 * fields.
 */
package com.belvaren.map.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvaren.contact.model.Waypoint;
import com.belvaren.map.util.MapConstants;
import com.belvaren.settings.UserSettings;
import com.belvaren.util.FormatUtils;
import com.belvaren_marlin.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MarkerSearchAdapter extends BaseAdapter implements Filterable {
    List<Waypoint> markers;
    List<Waypoint> filteredMarkers;
    /**
     * Null when the query is empty; otherwise it holds the terms to highlight in each row.
     */
    List<String> searchTerms;
    Drawable expandIcon;
    HashMap<String, Drawable> iconMap;
    /**
     * Location mode from UserSettings. A value of 0 hides the coordinate line in getView; any
     * other value is passed to FormatUtils to choose the coordinate format.
     */
    int coordinateFormat;
    String longitudeLabel;
    String latitudeLabel;
    private LayoutInflater inflater;
    private Filter filter = new MarkerFilter(this);

    public MarkerSearchAdapter(Context ctx) {
        inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        markers = new ArrayList<>();
        // Starts empty, so the list shows nothing until a filter pass publishes results, even
        // after setMarkers.
        filteredMarkers = new ArrayList<>();
        coordinateFormat = UserSettings.getInstance(ctx).getLocationMode();

        longitudeLabel = ctx.getString(R.string.longitude);
        latitudeLabel = ctx.getString(R.string.latitude);

        iconMap = new HashMap<>(MapConstants.PIN_ICON_KEYS.size());
        for (int i = 0; i < MapConstants.PIN_ICON_KEYS.size(); i++) {
            String pinName = MapConstants.PIN_ICON_KEYS.get(i);

            iconMap.put(pinName, ctx.getResources().getDrawable(MapConstants.PIN_ICON_DRAWABLES.get(pinName)));
        }
        expandIcon = ctx.getResources().getDrawable(R.drawable.ic_expand_more_white_24dp);
    }

    @Override
    public int getCount() {
        return filteredMarkers.size();
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public Object getItem(int position) {
        return filteredMarkers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag(R.id.TAG_VIEW_HOLDER);
        } else {
            convertView = inflater.inflate(R.layout.item_list_marker_search, parent, false);

            holder = new ViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.txt_marker_name);
            holder.detailsView = (TextView) convertView.findViewById(R.id.txt_marker_details);
            holder.expandView = (ImageView) convertView.findViewById(R.id.img_expand_details);
            holder.iconView = (ImageView) convertView.findViewById(R.id.img_marker_icon);

            convertView.setTag(R.id.TAG_VIEW_HOLDER, holder);
        }

        Waypoint marker = filteredMarkers.get(position);
        // A marker without a name leaves the name view as the recycled row last set it.
        if (marker.getName() != null) {
            SpannableString nameString = new SpannableString(marker.getName());
            FormatUtils.highlightAll(nameString, holder.nameView.getCurrentTextColor(), searchTerms);
            holder.nameView.setText(nameString);
        }
        // With a coordinate format of 0 the details line is skipped entirely, so a recycled row
        // keeps its old details text.
        if (coordinateFormat != 0) {
            String formattedLatitude = FormatUtils.formatCoordinate(String.valueOf(marker.getPoint().getLatitude()), coordinateFormat);
            String formattedLongitude = FormatUtils.formatCoordinateSouthWest(String.valueOf(marker.getPoint().getLongitude()), coordinateFormat);

            String details;
            if (marker.getDescription() != null) {
                // Layout: latitude label, formatted latitude, longitude label and formatted
                // longitude on one line, then the description on the next line.
                details = latitudeLabel + " " + formattedLatitude + " " + longitudeLabel + " " + formattedLongitude + "\n" + marker.getDescription();
            } else {
                details = latitudeLabel + " " + formattedLatitude + " " + longitudeLabel + " " + formattedLongitude;
            }

            SpannableString detailsString = new SpannableString(details);
            FormatUtils.highlightAll(detailsString, holder.detailsView.getCurrentTextColor(), searchTerms);
            holder.detailsView.setText(detailsString);
        }

        holder.expandView.setImageDrawable(expandIcon);

        if (marker.getAddress() != null) {
            // The address field holds the pin icon key here, since updateMarker stores newIconName
            // with setAddress.
            holder.iconView.setImageDrawable(iconMap.get(marker.getAddress()));
        } else {
            holder.iconView.setImageDrawable(null);
        }

        return convertView;
    }

    /**
     * Indices for removeMarker and updateMarker refer to markers, not to the filtered positions
     * that getView shows.
     */
    public void removeMarker(int index) {
        markers.remove(index);
    }

    public void updateMarker(int index, String newName, String newDescription, String newIconName) {
        markers.get(index).setName(newName);
        markers.get(index).setDescription(newDescription);
        markers.get(index).setAddress(newIconName);
    }

    public void setMarkers(List<Waypoint> markers) {
        this.markers = markers;
    }

    private class ViewHolder {
        TextView nameView;
        TextView detailsView;
        ImageView expandView;
        ImageView iconView;
    }
}
