/*
 * Maps map markers to and from rows of the markers content provider, keyed by the _id row id.
 * Writes build ContentValues from a marker or from loose fields and leave null text fields out, so
 * an update keeps the stored column value. Updates and deletes by id return 0 without calling the
 * resolver when the id is below 1. Reads go through queryMarkers, which walks the cursor, turns
 * each row into a Waypoint via markerFromCursor and closes the cursor whenever one was returned.
 */
package com.belvaren.alert.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belvaren.contact.model.AlertMarker;
import com.belvaren.contact.model.Waypoint;
import com.belvaren.provider.contract.ArgosContract.MarkersTable;
import com.belvaren.log.AppLogger;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;

/**
 * Data access object for Markers table
 */
public class MarkerDao {

	private static final String TAG = "MarkerDao";

	/**
	 * Passes projection, selection, arguments and sort order straight to the provider. The result
	 * is an empty list when the query returns no cursor or no rows.
	 */
	public static List<Waypoint> queryMarkers(@NonNull Context context,
	                                          @Nullable String[] projection,
	                                          @Nullable String selection,
	                                          @Nullable String[] selectionArgs,
	                                          @Nullable String sortOrder) {
		ArrayList<Waypoint> waypoints = new ArrayList<>();
		Cursor cursor = null;
		try {
			cursor =
					context.getContentResolver()
					       .query(MarkersTable.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
			if (cursor != null && cursor.moveToFirst()) {
				// moveToFirst already placed the cursor on row one, so the loop reads before
				// advancing and stops once the cursor passes the last row.
				while (!cursor.isAfterLast()) {
					Waypoint waypoint = markerFromCursor(cursor);
					if (waypoint != null) {
						waypoints.add(waypoint);
					}
					cursor.moveToNext();
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return waypoints;
	}

	/**
	 * Inserts an enhanced marker
	 *
	 * @param context     the context
	 * @param alertMarker the marker to insert
	 *
	 * @return the corresponding database rowId
	 */
	public static long insertMarker(@NonNull Context context, AlertMarker alertMarker) {
		ContentValues values = new ContentValues();
		// Null title, description or icon key are left out of the insert rather than stored as
		// null values.
		if (alertMarker.getTitle() != null) {
			values.put("MARKER_TITLE", alertMarker.getTitle());
		}
		if (alertMarker.getSubDescription() != null) {
			values.put("MARKER_DESCRIPTION", alertMarker.getSubDescription());
		}
		if (alertMarker.getIconKey() != null) {
			values.put("MARKER_ICON_KEY", alertMarker.getIconKey());
		}
		// Latitude and longitude are always written, so the marker's position must be set before
		// insert.
		values.put("MARKER_LATITUDE", alertMarker.getPosition().getLatitude());
		values.put("MARKER_LONGITUDE", alertMarker.getPosition().getLongitude());
		Uri uri = context.getContentResolver().insert(MarkersTable.CONTENT_URI, values);
		AppLogger.debug(TAG, "Inserted enhanced marker at URI : " + uri);
		// The row id is parsed from the last path segment of the URI the provider returns; a URI
		// ending in 42 gives 42.
		return Long.valueOf(uri.getLastPathSegment());
	}

	/**
	 * Update an enhanced marker
	 *
	 * @param context     the context
	 * @param alertMarker the marker to update
	 *
	 * @return the number of rows affected
	 */
	public static int updateMarker(@NonNull Context context, AlertMarker alertMarker) {
		ContentValues contentValues = new ContentValues();
		// Only the text and icon columns are sent, so an update never moves the marker's stored
		// position.
		if (alertMarker.getTitle() != null) {
			contentValues.put("MARKER_TITLE", alertMarker.getTitle());
		}
		if (alertMarker.getSubDescription() != null) {
			contentValues.put("MARKER_DESCRIPTION", alertMarker.getSubDescription());
		}
		if (alertMarker.getIconKey() != null) {
			contentValues.put("MARKER_ICON_KEY", alertMarker.getIconKey());
		}
		// An alert id below 1 means the marker has no stored row, so 0 is returned and the
		// provider is not called.
		return alertMarker.getAlertId() >= 1 ? context.getContentResolver()
		                                              .update(MarkersTable.CONTENT_URI, contentValues, "_id = ?",
		                                                      new String[]{String.valueOf(alertMarker.getAlertId())}) : 0;
	}

	public static void deleteAllMarkers(Context context) {
		// A null selection matches every row, so all markers are removed.
		context.getContentResolver().delete(MarkersTable.CONTENT_URI, null, null);
	}

	/**
	 * @param context     the context
	 * @param marker      the marker to delete
	 *
	 * @return the number of rows affected
	 */
	public static int deleteMarker(@NonNull Context context, AlertMarker marker) {
		// A null marker or an id below 1 yields 0 without touching the provider.
		return (marker != null && marker.getAlertId() >= 1) ? context.getContentResolver()
		                                                             .delete(MarkersTable.CONTENT_URI, "_id = ?",
		                                                                     new String[]{String.valueOf(marker.getAlertId())}) : 0;
	}

	public static int deleteMarkerById(@NonNull Context context, long clueId) {
		return clueId >= 1 ? context.getContentResolver()
		                            .delete(MarkersTable.CONTENT_URI, "_id = ?", new String[]{String.valueOf(clueId)}) : 0;
	}

	public static List<Waypoint> getAllMarkers(@NonNull Context context) {
		// Null projection, selection and sort order return every column of every row in the
		// provider's default order.
		return queryMarkers(context, null, null, null, null);
	}

	public static int updateMarkerTextById(@NonNull Context context, String title, String description, long id) {

		// A null title or description keeps the stored value; the icon key and position are never
		// changed here.
		ContentValues contentValues = new ContentValues();
		if (title != null) {
			contentValues.put("MARKER_TITLE", title);
		}
		if (description != null) {
			contentValues.put("MARKER_DESCRIPTION", description);
		}
		return id >= 1 ? context.getContentResolver()
		                        .update(MarkersTable.CONTENT_URI, contentValues, "_id = ?", new String[]{String.valueOf(id)}) : 0;
	}

	public static int updateMarkerWithIconById(@NonNull Context context, String title, String description, long id, String iconKey) {

		// Same as updateMarkerTextById but also replaces the icon key when it is non-null.
		ContentValues contentValues = new ContentValues();
		if (title != null) {
			contentValues.put("MARKER_TITLE", title);
		}
		if (description != null) {
			contentValues.put("MARKER_DESCRIPTION", description);
		}
		if (iconKey != null) {
			contentValues.put("MARKER_ICON_KEY", iconKey);
		}
		return id >= 1 ? context.getContentResolver()
		                        .update(MarkersTable.CONTENT_URI, contentValues, "_id = ?", new String[]{String.valueOf(id)}) : 0;
	}

	/**
	 * Transforms a row from the {@link MarkersTable} into the corresponding
	 * {@link Waypoint}
	 *
	 * @param cursor a cursor pointing to a row in the markers table
	 *
	 * @return an {@link Waypoint} instance
	 */
	private static Waypoint markerFromCursor(Cursor cursor) {
		// Each column is copied only when non-null. The row _id is stored through setTimestamp and
		// the icon key through setAddress, so readers of a Waypoint built here find those values
		// in those fields.
		Waypoint waypoint = new Waypoint();
		if (cursor != null) {
			if (!cursor.isNull(cursor.getColumnIndex("_id"))) {
				waypoint.setTimestamp(cursor.getLong(cursor.getColumnIndex("_id")));
			}
			if (!cursor.isNull(cursor.getColumnIndex("MARKER_TITLE"))) {
				waypoint.setName(cursor.getString(cursor.getColumnIndex("MARKER_TITLE")));
			}
			if (!cursor.isNull(cursor.getColumnIndex("MARKER_DESCRIPTION"))) {
				waypoint.setDescription(cursor.getString(cursor.getColumnIndex("MARKER_DESCRIPTION")));
			}
			if (!cursor.isNull(cursor.getColumnIndex("MARKER_ICON_KEY"))) {
				waypoint.setAddress(cursor.getString(cursor.getColumnIndex("MARKER_ICON_KEY")));
			}
			if (!cursor.isNull(cursor.getColumnIndex("MARKER_LATITUDE")) && !cursor.isNull(cursor.getColumnIndex("MARKER_LONGITUDE"))) {
				// Coordinates are read as strings and parsed as doubles; if either column is null
				// the point stays unset.
				waypoint.setPoint(new GeoPoint(Double.parseDouble(cursor.getString(cursor.getColumnIndex("MARKER_LATITUDE"))),
				                               Double.parseDouble(cursor.getString(cursor.getColumnIndex("MARKER_LONGITUDE")))));
			}
		}
		return waypoint;
	}
}
