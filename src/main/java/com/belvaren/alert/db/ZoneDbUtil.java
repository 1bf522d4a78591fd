/*
 * Stores map zones in the ArgosContract zones table through the application context's
 * ContentResolver and rebuilds them from cursors. Each zone is one row: toContentValues writes the
 * shared fields, and on read the OBJECT_TYPE column decides whether zoneFromCursor builds a
 * PolygonZone or a PolylineZone. Dates are written as text in DATE_FORMAT and parsed back by
 * parseDate. Reads go through queryZones, the two list readers sort by name, and updateZone
 * replaces a row by deleting it and inserting the zone again.
 */
package com.belvaren.alert.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.belvaren.CLSAApplication;
import com.belvaren.data.util.exception.ZoneDbUtilException;
import com.belvaren.log.AppLogger;
import com.belvaren.map.model.MapZone;
import com.belvaren.map.model.PolygonZone;
import com.belvaren.map.model.PolylineZone;
import com.belvaren.provider.contract.ArgosContract;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class ZoneDbUtil {
	
	private static final String TAG = "ZoneDbUtil";

	private static final String       POLYGON_TYPE = "polygon";

	/**
	 * Format for the zone dates
	 */
	private static final String DATE_FORMAT = "yyyy.MM.dd G 'at' HH:mm:ss z";
	
	/**
	 * Writes the zone's code to MESSAGE_ENTERING and its provider to MESSAGE_LEAVING.
	 * polygonFromCursor reads these two columns back as its last two constructor arguments, so
	 * both sides must keep the same mapping.
	 */
	public static void insertPolygon(PolygonZone polygon) {
		ContentValues cv = toContentValues(polygon);
		cv.put("MESSAGE_ENTERING", polygon.getCode());
		cv.put("MESSAGE_LEAVING", polygon.getProvider());
		cv.put("OBJECT_TYPE", POLYGON_TYPE);
		Uri uri = CLSAApplication.getContext().getContentResolver()
				.insert(ArgosContract.ZonesTable.CONTENT_URI, cv);
		AppLogger.debug(TAG, "Inserted polygon at URI : " + uri);
	}

	/**
	 * A missing start date leaves CREATED_DATE unset, while a missing expiry date is stored as an
	 * empty string, which parseDate turns back into null. The label is stored under COORDINATES,
	 * and isActive is stored under DISPLAYED, which the readers treat as true when nonzero.
	 */
	private static ContentValues toContentValues(final MapZone zone) {
		final SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
		final ContentValues cv = new ContentValues();
		cv.put("ZONE_ID", zone.getId());
		cv.put("NAME", zone.getName());
		cv.put("DESCRIPTION", zone.getDescription());
		cv.put("FAMILY", zone.getFamily());
		cv.put("REGION", zone.getRelevantRegion());
		cv.put("TYPE", zone.getType());
		cv.put("POINT_OF_CONTACT", zone.getPointOfContact());
		if (zone.getStartDate() != null) {
			cv.put("CREATED_DATE", df.format(zone.getStartDate().getTime()));
		}
		cv.put("EXPIRY_DATE", zone.getExpiryDate() != null ? df.format(zone.getExpiryDate().getTime()) : "");
		cv.put("COORDINATES", zone.getLabel());
		cv.put("DISPLAYED", zone.isActive());

		return cv;
	}
	
	/**
	 * Returns the only zone with this id, null when none matches, and throws when more than one
	 * does.
	 */
	public static MapZone getZoneById(String id) throws ZoneDbUtilException {
		final String WHERE_CLAUSE = "ZONE_ID= ? ";
		final String[] WHERE_ARGS = new String[] { id };

		List<MapZone> zones = queryZones(null, WHERE_CLAUSE, WHERE_ARGS, null);
		if (zones.size() == 1)
			return zones.get(0);
		else if (zones.size() > 1)
			throw new ZoneDbUtilException("Several zones have the same id");
		else
			return null;

	}
	
	/**
	 * Checks that the zone exists, then requires the delete to remove exactly one row. Any other
	 * count throws, but only after those rows are already gone.
	 */
	private static void deleteZone(String id) throws ZoneDbUtilException {
		if (getZoneById(id) == null) {
			throw new ZoneDbUtilException("The zone with the id " + id + " does not exist");
		}

		final String where = "ZONE_ID = ?";
		final String[] whereArgs = { id };

		int rows = CLSAApplication.getContext().getContentResolver().delete(
				ArgosContract.ZonesTable.CONTENT_URI,
				where,
				whereArgs);
		if (rows != 1) {
			throw new ZoneDbUtilException("Only 1 zone is supposed to be deleted, " + rows + " were deleted instead");
		}
	}

	/**
	 * Returns null for a null or empty string and for text that does not match DATE_FORMAT. The
	 * ParseException is dropped without logging. A parsed date comes back as a Calendar in the
	 * default time zone.
	 */
	private static Calendar parseDate(String stringDate) {
		Date date = null;
		if (!TextUtils.isEmpty(stringDate)) {
			SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
			try {
				date = df.parse(stringDate);
			} catch (ParseException e) {
			} catch (NullPointerException e) {
				AppLogger.errorWithStackTrace(TAG, e.getMessage(), e);
			}
		}
		Calendar cal = null;
		if (date != null) {
			cal = GregorianCalendar.getInstance();
			cal.setTime(date);
		}
		return cal;
	}

	/**
	 * Any OBJECT_TYPE other than "polygon", including null, is read as a line. The cursor must
	 * already sit on a row, and this method does not move it.
	 */
	private static MapZone zoneFromCursor(Cursor c) {
		MapZone zone = null;
		if (c != null) {
			final String zoneType = c.getString(c.getColumnIndex("OBJECT_TYPE"));
			if (POLYGON_TYPE.equals(zoneType)) {
				zone = polygonFromCursor(c);
			} else {
				zone = lineFromCursor(c);
			}
		}
		return zone;
	}

	/**
	 * Stores the zone's code in MESSAGE_CROSSING, which lineFromCursor reads back, and tags the
	 * row "line".
	 */
	public static void insertLine(PolylineZone lineZone) {
		ContentValues cv = toContentValues(lineZone);
		cv.put("MESSAGE_CROSSING", lineZone.getCode());
		cv.put("OBJECT_TYPE", "line");
		CLSAApplication.getContext().getContentResolver().insert(
				ArgosContract.ZonesTable.CONTENT_URI,
				cv);
	}
		
	/**
	 * Matches rows whose DISPLAYED column equals 1 and returns them sorted by name.
	 */
	public static List<MapZone> getDisplayedZones() {
		final String WHERE_CLAUSE = "DISPLAYED= ? ";
		final String[] WHERE_ARGS = new String[] { "1" };

		List<MapZone> zones = queryZones(null, WHERE_CLAUSE, WHERE_ARGS, null);
		return sortByName(zones);
	}
		
	/**
	 * Throws both when no zone has the id (null fails instanceof) and when the zone is a polygon.
	 * More than one match throws from getZoneById.
	 */
	public static PolylineZone getLineZone(String id) throws ZoneDbUtilException {
		MapZone zone = getZoneById(id);
		if (zone instanceof PolylineZone) {
			return (PolylineZone) zone;
		} else {
			throw new ZoneDbUtilException("This zone with the ID " + id + " is not a lineZone");
		}
	}
	
	/**
	 * Checks that the zone exists, then requires exactly one row to change. Any other count throws
	 * after the update has already been applied.
	 */
	public static void setZoneDisplayed(String id, boolean displayed) throws ZoneDbUtilException {

		if (getZoneById(id) == null) {
			throw new ZoneDbUtilException("The zone with the id " + id + " does not exist");
		}

		final ContentValues cv = new ContentValues();
		cv.put("DISPLAYED", displayed);

		final String where = "ZONE_ID = ?";
		final String[] whereArgs = { String.valueOf(id) };

		int rows = CLSAApplication.getContext().getContentResolver().update(
				ArgosContract.ZonesTable.CONTENT_URI,
				cv,
				where,
				whereArgs);
		if (rows != 1) {
			throw new ZoneDbUtilException("Only 1 row is supposed to be updated, " + rows + " were updated instead");
		}
	}
	
	public static List<MapZone> getAllZones() {
		List<MapZone> zones = queryZones(null, null, null, null);
		return sortByName(zones);
	}

	public static PolygonZone getPolygonZone(String id) throws ZoneDbUtilException {
		MapZone zone = getZoneById(id);
		if (zone instanceof PolygonZone) {
			return (PolygonZone) zone;
		} else {
			throw new ZoneDbUtilException("This zone with the ID " + id + " is not a polygonZone");
		}
	}
	
	/**
	 * Arguments must follow the PolygonZone constructor order. DISPLAYED is true for any nonzero
	 * value, and an unparseable date column gives a null Calendar.
	 */
	private static PolygonZone polygonFromCursor(Cursor c) {
		PolygonZone polygonZone = null;
		if (c != null) {
			polygonZone = new PolygonZone(  c.getString(c.getColumnIndex("ZONE_ID")),
											c.getString(c.getColumnIndex("NAME")),
											c.getString(c.getColumnIndex("DESCRIPTION")),
											c.getString(c.getColumnIndex("FAMILY")),
											c.getString(c.getColumnIndex("TYPE")),
											c.getString(c.getColumnIndex("REGION")),
											c.getString(c.getColumnIndex("POINT_OF_CONTACT")),
											parseDate(c.getString(c.getColumnIndex("CREATED_DATE"))),
											parseDate(c.getString(c.getColumnIndex("EXPIRY_DATE"))),
											c.getInt(c.getColumnIndex("VERSION")),
											c.getString(c.getColumnIndex("COORDINATES")),
                                            c.getInt(c.getColumnIndex("DISPLAYED")) != 0, 
                                            c.getString(c.getColumnIndex("MESSAGE_ENTERING")), 
                                            c.getString(c.getColumnIndex("MESSAGE_LEAVING"))
                                            );
		}
		return polygonZone;
	}
																	
	/**
	 * Reads the same columns as polygonFromCursor, with MESSAGE_CROSSING as the only message
	 * argument.
	 */
	private static PolylineZone lineFromCursor(Cursor c) {
		PolylineZone lineZone = null;
		if (c != null) {
			lineZone = new PolylineZone(c.getString(c.getColumnIndex("ZONE_ID")),
										c.getString(c.getColumnIndex("NAME")),
										c.getString(c.getColumnIndex("DESCRIPTION")),
										c.getString(c.getColumnIndex("FAMILY")),
										c.getString(c.getColumnIndex("TYPE")),
										c.getString(c.getColumnIndex("REGION")),
										c.getString(c.getColumnIndex("POINT_OF_CONTACT")),
										parseDate(c.getString(c.getColumnIndex("CREATED_DATE"))),
										parseDate(c.getString(c.getColumnIndex("EXPIRY_DATE"))),
										c.getInt(c.getColumnIndex("VERSION")),
										c.getString(c.getColumnIndex("COORDINATES")),
										c.getInt(c.getColumnIndex("DISPLAYED")) != 0,
										c.getString(c.getColumnIndex("MESSAGE_CROSSING"))
										);
		}
		return lineZone;
	}

	/**
	 * Existence is checked here and again inside deleteZone. A zone that is neither a PolygonZone
	 * nor a PolylineZone is deleted and not reinserted. A ZoneDbUtilException from the delete is
	 * replaced by a new one that carries only the zone id, without the original as cause.
	 */
	public static void updateZone (final MapZone zone) throws ZoneDbUtilException {

		if (getZoneById(zone.getId()) == null) {
			throw new ZoneDbUtilException("The zone with the id " + zone.getId() + " does not exist");
		}
    	

		try {
			deleteZone(zone.getId());
			if (zone instanceof PolygonZone) {
				insertPolygon((PolygonZone)zone);
			} else if (zone instanceof PolylineZone) {
				insertLine((PolylineZone)zone);
			}			
		} catch (ZoneDbUtilException ex) {
			throw new ZoneDbUtilException("Error while updating the zone " + zone.getId());
		}			
	}

	/**
	 * Removes every zone row, using the given context's resolver instead of the application
	 * context.
	 */
	public static void deleteAllZones(final Context context) {
		final ContentResolver cr = context.getContentResolver();
		cr.delete(
				ArgosContract.ZonesTable.CONTENT_URI,
				null,
				null);
	}
	
	/**
	 * 
	 * Sort the map zones by name
	 * @param allZones zones to sort
	 * @return sorted list
	 */
	private static List<MapZone> sortByName (List<MapZone> allZones) {
		// Sorts the given list in place and returns that same list.
		Collections.sort(allZones, new ZoneNameComparator());
		return allZones;
	}
	
	/**
	 * Always returns a list, empty when the provider gives no cursor or no rows, and skips zones
	 * that come back null. Every caller passes a null projection, so all columns the cursor
	 * readers look up by name are present. The cursor is closed in the finally block even if a
	 * reader throws.
	 */
	private static List<MapZone> queryZones (
			final @Nullable  String[]   projection,
			final @Nullable  String     selection,
			final @Nullable  String[]   selectionArgs,
			final @Nullable  String     sortOrder)
	{
		
		final List<MapZone> list = new ArrayList<MapZone>();
		Cursor c = null;
		try {
			
			c = CLSAApplication.getContext().getContentResolver().query(
					ArgosContract.ZonesTable.CONTENT_URI,
					projection,
					selection,
					selectionArgs,
					sortOrder);
			if (c != null && c.moveToFirst()) {
				do {
					MapZone zone = zoneFromCursor(c);
					if (zone != null) {
						list.add(zone);
					}
				} while (c.moveToNext());
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return list;
	}

}
