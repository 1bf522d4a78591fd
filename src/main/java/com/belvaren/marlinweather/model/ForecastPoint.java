/*
 * Holds one forecast sample (day, hour, position, resolution, pressure, wave height, wind speed
 * and direction) and converts it to and from a database row. toContentValues writes each field
 * under a column name and fromCursor reads the same names back, so the two methods form a round
 * trip only while their column names stay identical.
 */
package com.belvaren.marlinweather.model;

import android.content.ContentValues;
import android.database.Cursor;

public class ForecastPoint {

	private int day;
	private int hour;
	/**
	 * Position is kept as text, so it is written with the String put and read back with getString,
	 * with no numeric conversion on either side.
	 */
	private String lat;
	private String lon;
	private String resolution;
	private int pressure;
	private int waveHeight;
	private int windSpeed;
	private int windDirection;

	public ForecastPoint() {

	}

	public int getDay() {
		return day;
	}

	public int getHour() {
		return hour;
	}

	public String getLat() {
		return lat;
	}

	public String getLon() {
		return lon;
	}

	public int getPressure() {
		return pressure;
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

	public String getResolution() {

		return resolution;
	}

	/**
	 * Builds a new ContentValues on every call with one entry per field, nine in all; ints go in
	 * as Integer, and lat, lon and resolution go in as String, null values included.
	 */
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("DAY", day);
		values.put("HOUR", hour);
		values.put("LAT", lat);
		values.put("LON", lon);
		values.put("RESOLUTION", resolution);
		values.put("POINT_PRESSURE", pressure);
		values.put("POINT_WAVE_HEIGHT", waveHeight);
		values.put("POINT_WIND_SPEED", windSpeed);
		values.put("POINT_WIND_DIRECTION", windDirection);
		return values;
	}

	/**
	 * Fills every field at once; fromCursor does not use this constructor and instead assigns the
	 * fields of a blank instance directly.
	 */
	public ForecastPoint(int day, int hour, String lat, String lon, String resolution, int pressure, int waveHeight, int windSpeed, int windDirection) {
		this.day = day;
		this.hour = hour;
		this.lat = lat;
		this.lon = lon;
		this.resolution = resolution;
		this.pressure = pressure;
		this.waveHeight = waveHeight;
		this.windSpeed = windSpeed;
		this.windDirection = windDirection;
	}

	public void setDay(int day) {
		this.day = day;
	}

	public void setHour(int hour) {
		this.hour = hour;
	}

	public void setResolution(String resolution) {
		this.resolution = resolution;
	}

	public void setWaveHeight(int waveHeight) {
		this.waveHeight = waveHeight;
	}

	public void setWindDirection(int windDirection) {
		this.windDirection = windDirection;
	}

	public void setWindSpeed(int windSpeed) {
		this.windSpeed = windSpeed;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public void setLon(String lon) {
		this.lon = lon;
	}

	public void setPressure(int pressure) {
		this.pressure = pressure;
	}

	/**
	 * Reads the row the cursor currently points at without moving it, so the caller must position
	 * the cursor first; a null cursor gives null rather than an empty point.
	 */
	public static ForecastPoint fromCursor(Cursor cursor) {
		if (cursor == null) return null;

		ForecastPoint forecastPoint = new ForecastPoint();
		// getColumnIndex gives -1 for a name the query did not select, so the cursor must carry
		// all nine columns written by toContentValues.
		forecastPoint.day = cursor.getInt(cursor.getColumnIndex("DAY"));
		forecastPoint.hour = cursor.getInt(cursor.getColumnIndex("HOUR"));
		forecastPoint.lat = cursor.getString(cursor.getColumnIndex("LAT"));
		forecastPoint.lon = cursor.getString(cursor.getColumnIndex("LON"));
		forecastPoint.resolution = cursor.getString(cursor.getColumnIndex("RESOLUTION"));
		forecastPoint.pressure = (cursor.getInt(cursor.getColumnIndex("POINT_PRESSURE")));
		forecastPoint.waveHeight = (cursor.getInt(cursor.getColumnIndex("POINT_WAVE_HEIGHT")));
		forecastPoint.windSpeed = (cursor.getInt(cursor.getColumnIndex("POINT_WIND_SPEED")));
		forecastPoint.windDirection = (cursor.getInt(cursor.getColumnIndex("POINT_WIND_DIRECTION")));

		return forecastPoint;
	}
}
