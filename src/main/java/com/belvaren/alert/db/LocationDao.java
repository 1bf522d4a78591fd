package com.belvaren.alert.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;

import com.belvaren.contact.model.VesselLocation;

/**
 * Data Access Object for location data
 */
public class LocationDao {

	/**
	 * 86,400,000 ms per day × 10 = 864,000,000 ms.
	 */
	private static final long TTL_MILLIS = DateUtils.DAY_IN_MILLIS * 10; // 10 days

	/**
	 * Save a location
	 *
	 * @param context   the application context
	 * @param timestamp timestamp in milliseconds
	 * @param latitude  the latitude
	 * @param longitude the longitude
	 * @param source    the source of the location update
	 */
	public static void insertLocation(final Context context, long timestamp, double latitude, double longitude, String source) {
		ContentValues values = new ContentValues();
		values.put("location_timestamp", timestamp);
		values.put("latitude", latitude);
		values.put("longitude", longitude);
		values.put("source", source);
		context.getContentResolver().insert(VesselLocation.CONTENT_URI, values);
	}

	/**
	 * Get the latest location
	 *
	 * @param context the application context
	 *
	 * @return the latest saved location, or null
	 */
	public static VesselLocation getLatestLocation(final Context context) {
		// rowid DESC picks the last inserted row, which need not have the latest
		// location_timestamp. The cursor is closed here once fromCursor has read it.
		Cursor cursor = null;
		VesselLocation vesselLocation = null;
		try {
			cursor =
					context.getContentResolver().query(VesselLocation.CONTENT_URI, null, null, null, "rowid DESC LIMIT 1");
			if (cursor != null) {
				vesselLocation = VesselLocation.fromCursor(cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return vesselLocation;
	}

	/**
	 * Cutoff is the device clock minus ten days: at now = 1,000,000,000 ms, rows stamped before
	 * 136,000,000 go. Returns the count deleted.
	 */
	public static int deleteOldLocations(final Context context) {
		return context.getContentResolver()
		              .delete(VesselLocation.CONTENT_URI, "location_timestamp < ?",
		                      new String[]{String.valueOf(System.currentTimeMillis() - TTL_MILLIS)});
	}
}
