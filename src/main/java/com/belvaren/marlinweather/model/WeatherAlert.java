/*
 * Models one weather alert: a month, day, hour and minute timestamp, a position, typhoon name and
 * intensity, wave and wind readings, two further positions each paired with a time offset, a size
 * and a free text field. Values come in through the full constructor, the setters or fromCursor,
 * and go out through the getters or toContentValues. toContentValues and fromCursor share one list
 * of column names, so a row written by one is read back field for field by the other only while
 * both lists stay in step.
 */
package com.belvaren.marlinweather.model;

import android.content.ContentValues;
import android.database.Cursor;

public class WeatherAlert {

	/**
	 * The alert time is held as four separate ints rather than one timestamp, and each part is
	 * stored in its own column.
	 */
	private int month;
	private int day;
	private int hour;
	private int minute;
	private String lat;
	private String lon;
	private String typhoonName;
	private String typhoonIntensity;
	private int waveHeight;
	private int windSpeed;
	private int windDirection;
	/**
	 * Each of the two extra points carries its own time offset and coordinates; the pairs are
	 * written and read independently, so either can be set without the other.
	 */
	private int pointOneDeltaTime;
	private String pointOneLat;
	private String pointOneLon;
	private int pointTwoDeltaTime;
	private String pointTwoLat;
	private String pointTwoLon;
	private int size;
	private String varField;

	public WeatherAlert() {

	}

	public int getDay() {
		return day;
	}

	public int getHour() {

		return hour;
	}

	public void setMinute(int minute) {
		this.minute = minute;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public int getMinute() {
		return minute;
	}

	public int getMonth() {
		return month;
	}

	public void setTyphoonIntensity(String typhoonIntensity) {
		this.typhoonIntensity = typhoonIntensity;
	}

	public void setTyphoonName(String typhoonName) {
		this.typhoonName = typhoonName;
	}

	public void setWindDirection(int windDirection) {
		this.windDirection = windDirection;
	}

	public void setWindSpeed(int windSpeed) {
		this.windSpeed = windSpeed;
	}

	public String getPointTwoLat() {

		return pointTwoLat;
	}

	public String getPointTwoLon() {
		return pointTwoLon;
	}

	public int getSize() {
		return size;
	}

	public String getTyphoonIntensity() {
		return typhoonIntensity;
	}

	public String getTyphoonName() {
		return typhoonName;
	}

	/**
	 * Builds a new ContentValues holding all nineteen fields, one column each; coordinates and
	 * text go in as String, every other field as Integer.
	 */
	public ContentValues toContentValues(){
		ContentValues values = new ContentValues();
		values.put("ALERT_MONTH", month);
		values.put("ALERT_DAY", day);
		values.put("ALERT_HOUR", hour);
		values.put("ALERT_MINUTE", minute);
		values.put("ALERT_LAT", lat);
		values.put("ALERT_LON", lon);
		values.put("ALERT_TYPHOON_NAME", typhoonName);
		values.put("ALERT_TYPHOON_INTENSITY", typhoonIntensity);
		values.put("ALERT_WAVE_HEIGHT", waveHeight);
		// This key is spelled with a double underscore, and fromCursor reads the same spelling;
		// renaming it here alone would make the wind speed column unreadable on the way back.
		values.put("ALERT__WIND_SPEED", windSpeed);
		values.put("ALERT_WIND_DIRECTION", windDirection);
		values.put("ALERT_POINT_ONE_DELTA_TIME", pointOneDeltaTime);
		values.put("ALERT_POINT_ONE_LATITUDE", pointOneLat);
		values.put("ALERT_POINT_ONE_LONGITUDE", pointOneLon);
		values.put("ALERT_POINT_TWO_DELTA_TIME", pointTwoDeltaTime);
		values.put("ALERT_POINT_TWO_LATITUDE", pointTwoLat);
		values.put("ALERT_POINT_TWO_LONGITUDE", pointTwoLon);
		values.put("ALERT_SIZE", size);
		values.put("ALERT_VAR_FIELD", varField);
		return values;
	}

	public String getVarField() {
		return varField;
	}

	public int getWaveHeight() {
		return waveHeight;
	}

	public int getWindDirection() {
		return windDirection;
	}

	public int getWindSpeed() {
		return windSpeed;
	}

	/**
	 * Sets every field in declaration order; the list runs several ints or several Strings in a
	 * row, so two swapped arguments of the same type still compile.
	 */
	public WeatherAlert(int month, int day, int hour, int minute, String lat, String lon, String typhoonName, String typhoonIntensity, int waveHeight, int windSpeed, int windDirection, int pointOneDeltaTime, String pointOneLat, String pointOneLon, int pointTwoDeltaTime, String pointTwoLat, String pointTwoLon, int size, String varField) {
		this.month = month;
		this.day = day;
		this.hour = hour;
		this.minute = minute;
		this.lat = lat;
		this.lon = lon;
		this.typhoonName = typhoonName;
		this.typhoonIntensity = typhoonIntensity;
		this.waveHeight = waveHeight;
		this.windSpeed = windSpeed;
		this.windDirection = windDirection;
		this.pointOneDeltaTime = pointOneDeltaTime;
		this.pointOneLat = pointOneLat;
		this.pointOneLon = pointOneLon;
		this.pointTwoDeltaTime = pointTwoDeltaTime;
		this.pointTwoLat = pointTwoLat;
		this.pointTwoLon = pointTwoLon;
		this.size = size;
		this.varField = varField;
	}

	public void setDay(int day) {
		this.day = day;
	}

	public void setHour(int hour) {
		this.hour = hour;
	}

	public String getLat() {
		return lat;
	}

	public String getLon() {
		return lon;
	}

	public void setPointOneDeltaTime(int pointOneDeltaTime) {
		this.pointOneDeltaTime = pointOneDeltaTime;
	}

	public void setPointTwoDeltaTime(int pointTwoDeltaTime) {
		this.pointTwoDeltaTime = pointTwoDeltaTime;
	}

	public int getPointOneDeltaTime() {

		return pointOneDeltaTime;
	}

	public void setWaveHeight(int waveHeight) {
		this.waveHeight = waveHeight;
	}


	public String getPointOneLon() {

		return pointOneLon;
	}

	public int getPointTwoDeltaTime() {
		return pointTwoDeltaTime;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public void setLon(String lon) {
		this.lon = lon;
	}

	public void setPointOneLat(String pointOneLat) {
		this.pointOneLat = pointOneLat;
	}

	public void setPointOneLon(String pointOneLon) {
		this.pointOneLon = pointOneLon;
	}

	public void setPointTwoLat(String pointTwoLat) {
		this.pointTwoLat = pointTwoLat;
	}

	public void setPointTwoLon(String pointTwoLon) {
		this.pointTwoLon = pointTwoLon;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public String getPointOneLat() {
		return pointOneLat;
	}

	public void setVarField(String varField) {
		this.varField = varField;
	}

	/**
	 * Reads the row the cursor currently points at and leaves its position unchanged; a null
	 * cursor gives null instead of an empty alert.
	 */
	public static WeatherAlert fromCursor(Cursor cursor) {
		if(cursor == null ) return null;

		WeatherAlert alert = new WeatherAlert();

		// A name missing from the query's projection makes getColumnIndex return -1, so the cursor
		// must carry all nineteen columns that toContentValues writes.
		alert.month = cursor.getInt(cursor.getColumnIndex("ALERT_MONTH"));
		alert.day = cursor.getInt(cursor.getColumnIndex("ALERT_DAY"));
		alert.hour = cursor.getInt(cursor.getColumnIndex("ALERT_HOUR"));
		alert.minute = cursor.getInt(cursor.getColumnIndex("ALERT_MINUTE"));
		alert.lat = cursor.getString(cursor.getColumnIndex("ALERT_LAT"));
		alert.lon = cursor.getString(cursor.getColumnIndex("ALERT_LON"));
		alert.typhoonName = cursor.getString(cursor.getColumnIndex("ALERT_TYPHOON_NAME"));
		alert.typhoonIntensity = cursor.getString(cursor.getColumnIndex("ALERT_TYPHOON_INTENSITY"));
		alert.waveHeight = cursor.getInt(cursor.getColumnIndex("ALERT_WAVE_HEIGHT"));
		alert.windSpeed = cursor.getInt(cursor.getColumnIndex("ALERT__WIND_SPEED"));
		alert.windDirection = cursor.getInt(cursor.getColumnIndex("ALERT_WIND_DIRECTION"));
		alert.pointOneDeltaTime = cursor.getInt(cursor.getColumnIndex("ALERT_POINT_ONE_DELTA_TIME"));
		// The extra points use the _LATITUDE and _LONGITUDE suffixes while the alert's own
		// position uses _LAT and _LON; keep each spelling when editing either method.
		alert.pointOneLat = cursor.getString(cursor.getColumnIndex("ALERT_POINT_ONE_LATITUDE"));
		alert.pointOneLon = cursor.getString(cursor.getColumnIndex("ALERT_POINT_ONE_LONGITUDE"));
		alert.pointTwoDeltaTime = cursor.getInt(cursor.getColumnIndex("ALERT_POINT_TWO_DELTA_TIME"));
		alert.pointTwoLat = cursor.getString(cursor.getColumnIndex("ALERT_POINT_TWO_LATITUDE"));
		alert.pointTwoLon = cursor.getString(cursor.getColumnIndex("ALERT_POINT_TWO_LONGITUDE"));
		alert.size = cursor.getInt(cursor.getColumnIndex("ALERT_SIZE"));
		alert.varField = cursor.getString(cursor.getColumnIndex("ALERT_VAR_FIELD"));

		return alert;
	}
}
