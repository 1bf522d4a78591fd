/*
 * Filters MarkerSearchAdapter's markers on the Filter worker thread and hands the result back to
 * the adapter. The query is split on single spaces into terms. A marker is kept only if every term
 * occurs, ignoring case, in its name, its description, its formatted latitude or longitude, or the
 * adapter's latitude or longitude label. The terms are also stored on the adapter so getView can
 * highlight them, and an empty query restores the full marker list.
 */
package com.belvaren.map.adapter;

import android.text.TextUtils;
import android.widget.Filter;

import com.belvaren.contact.model.Waypoint;
import com.belvaren.util.FormatUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

class MarkerFilter extends Filter {

    final MarkerSearchAdapter adapter;

    MarkerFilter(MarkerSearchAdapter adapter) {
        this.adapter = adapter;
    }

    private List<Waypoint> filterByTerms(List<String> terms) {
        List<Waypoint> filteredMarkers = new ArrayList<>();

        Iterator<Waypoint> iter = adapter.markers.iterator();
        while (iter.hasNext()) {
            Waypoint marker = iter.next();

            boolean matches = true;
            Iterator<String> termIter = terms.iterator();
            while (termIter.hasNext()) {
                String term = termIter.next();

                // Stops at the first term that fails. A marker named "North Gate" matches the
                // query "gate north" but not "gate south", unless "south" appears in another of
                // its fields.
                if (!matchesTerm(marker, term)) {
                    matches = false;
                    break;
                }
            } // foreach term

            if (matches) {
                filteredMarkers.add(marker);
            }
        } // foreach marker

        return filteredMarkers;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        FilterResults results = new FilterResults();
        List<Waypoint> filtered;
        if (!TextUtils.isEmpty(constraint)) {
            adapter.searchTerms = Arrays.asList(constraint.toString().trim().split(StringUtils.SPACE));
            filtered = filterByTerms(adapter.searchTerms);
        } else {
            adapter.searchTerms = null;
            // Passes the adapter's own list, not a copy, so after publishing, filteredMarkers and
            // markers are the same object.
            filtered = adapter.markers;
        }

        results.values = filtered;
        results.count = filtered.size();

        return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        adapter.filteredMarkers = (ArrayList<Waypoint>) results.values;

        if (results.count > 0) {
            adapter.notifyDataSetChanged();
        } else {
            adapter.notifyDataSetInvalidated();
        }
    }

    private boolean matchesTerm(Waypoint marker, String term) {
        boolean result = false;

        String formattedLatitude = FormatUtils.formatCoordinate(String.valueOf(marker.getPoint().getLatitude()), adapter.coordinateFormat);
        String formattedLongitude = FormatUtils.formatCoordinateSouthWest(String.valueOf(marker.getPoint().getLongitude()),
                adapter.coordinateFormat);
        // The labels are the same for every marker, so a term found in either label, such as "lat"
        // against a "Latitude" label, matches all markers.
        if (StringUtils.containsIgnoreCase(Objects.toString(marker.getName(), null), term) || StringUtils.containsIgnoreCase(Objects.toString(marker.getDescription(), null), term)
                || StringUtils.containsIgnoreCase(formattedLatitude, term) || StringUtils.containsIgnoreCase(formattedLongitude, term)
                || StringUtils.containsIgnoreCase(adapter.latitudeLabel, term) || StringUtils.containsIgnoreCase(adapter.longitudeLabel, term)) {
            return true;
        }

        return result;
    }
}
