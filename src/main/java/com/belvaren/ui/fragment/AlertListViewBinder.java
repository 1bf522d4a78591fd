/*
 * Binds alert cursor columns to row views for a SimpleCursorAdapter, returning true for the five
 * columns it handles so that the adapter skips its own binding for them. The _id column is stored
 * as the row layout's tag, which AlertHistoryItemClickListener later reads. Latitude and longitude
 * are formatted with the format type given at construction, and longitude is appended to its
 * view's existing text. The sent date and the status are rendered through the owning fragment.
 */
package com.belvaren.ui.fragment;

import android.database.Cursor;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.belvaren.contact.model.Alert;
import com.belvaren.util.FormatUtils;
import com.belvaren_marlin.R;

class AlertListViewBinder implements SimpleCursorAdapter.ViewBinder {
    final AlertHistoryFragment fragment;
    /**
     * Passed unchanged to FormatUtils for both coordinates.
     */
    final int formatType;

    AlertListViewBinder(AlertHistoryFragment fragment, int formatType) {
        this.fragment = fragment;
        this.formatType = formatType;
    }

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        boolean handled = false;
        // The _id view sits two levels below the row LinearLayout, so the tag goes on the
        // grandparent, where a click on the row can find it.
        if (columnIndex == cursor.getColumnIndex("_id")) {
            ((LinearLayout) view.getParent().getParent()).setTag(Long.valueOf(cursor.getLong(cursor.getColumnIndex("_id"))));
            handled = true;
        } else if (columnIndex == cursor.getColumnIndex("LATITUDE")) {
            String latitude = cursor.getString(cursor.getColumnIndex("LATITUDE"));
            if (latitude != null) {
                // If formatting throws NumberFormatException, latitude keeps the raw cursor
                // string; a null value skips formatting and reaches setText as null.
                try {
                    // An empty string shows the undefined-latitude placeholder instead of being
                    // formatted.
                    if (!latitude.equals("")) {
                        latitude = FormatUtils.formatCoordinate(cursor.getString(cursor.getColumnIndex("LATITUDE")), this.formatType);
                    } else {
                        latitude = this.fragment.getString(R.string.alert_text_default_lat_undefined);
                    }
                } catch (NumberFormatException e) {
                }
            }
            ((TextView) view).setText(latitude);
            handled = true;
        } else if (columnIndex == cursor.getColumnIndex("LONGITUDE")) {
            String longitude = cursor.getString(cursor.getColumnIndex("LONGITUDE"));
            if (longitude != null) {
                try {
                    if (!longitude.equals("")) {
                        // Prefixed with two spaces and appended to the view's current text rather
                        // than replacing it, so it follows whatever text is already there.
                        longitude = "  " + FormatUtils.formatCoordinateSouthWest(cursor.getString(cursor.getColumnIndex("LONGITUDE")), this.formatType);
                    } else {
                        longitude = "  " + this.fragment.getString(R.string.alert_text_default_lon_undefined);
                    }
                } catch (NumberFormatException e2) {
                }
            }
            // A null longitude is not appended, which leaves the view's existing text unchanged.
            if (longitude != null) {
                ((TextView) view).append(longitude);
            }
            handled = true;
        } else if (columnIndex == cursor.getColumnIndex("DATE_SENT_TO_SATELLITE")) {
            String date;
            long dateSentToSatellite = cursor.getLong(cursor.getColumnIndex("DATE_SENT_TO_SATELLITE"));
            // Values of 0 or less count as not yet sent; for example, 0 shows the not-yet-sent
            // string instead of a date.
            if (dateSentToSatellite > 0) {
                date = Alert.formatDate(this.fragment.getContext(), dateSentToSatellite);
            } else {
                date = this.fragment.getString(R.string.alert_text_alert_not_yet_sent);
            }
            ((TextView) view).setText(date);
            handled = true;
        } else if (columnIndex == cursor.getColumnIndex("ALERT_STATUS")) {
            // Status display is delegated to the fragment, which receives the status view's parent
            // layout, the row's _id and the status code.
            this.fragment.updateAlertStatus((LinearLayout) view.getParent(), Long.valueOf(cursor.getLong(cursor.getColumnIndex("_id"))), Integer.valueOf(cursor.getInt(cursor.getColumnIndex("ALERT_STATUS"))));
            handled = true;
        }
        // For any other column, false lets SimpleCursorAdapter bind the value itself.
        return handled;
    }
}
