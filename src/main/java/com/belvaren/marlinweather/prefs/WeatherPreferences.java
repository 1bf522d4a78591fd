/*
 * Wraps a MultiProcessPreferences store with typed get, set and clear methods for seven weather
 * settings, each method hard-coding its key string instead of sharing the constants in
 * PreferenceKeys. Every setting has two getters: one with a fixed fallback and one taking the
 * caller's fallback.
 */
package com.belvaren.marlinweather.prefs;

import android.content.Context;

import androidx.annotation.NonNull;

import com.belvaren.prefs.MultiProcessPreferences;

public class WeatherPreferences extends PreferenceKeys {

	@NonNull
	private final MultiProcessPreferences prefs;

	/**
	 * The store is fetched with the application context, whatever context the caller passes in.
	 */
	public WeatherPreferences(@NonNull Context context) {
		this.prefs = MultiProcessPreferences.getInstance(context.getApplicationContext());
	}

	/**
	 * Calls clear on the whole underlying store, while each clear method below removes one key.
	 */
	public void clearAll() {
		prefs.clear();
	}

	public void clearDisplayPressureCheck() {
		prefs.remove("display_pressure_check");
	}

	public void clearDisplayWavesCheck() {
		prefs.remove("display_waves_check");
	}

	public void clearMarlinWeather() {
		prefs.remove("SHARED_PREF_KEY_MARLIN_WEATHER");
	}

	public void clearVesselCourse() {
		prefs.remove("shared_pref_key_vessel_course");
	}

	public void clearVesselLatitude() {
		prefs.remove("shared_pref_key_vessel_latitude");
	}

	public void clearVesselLongitude() {
		prefs.remove("shared_pref_key_vessel_longitude");
	}

	public void clearWeatherAlert() {
		prefs.remove("SHARED_PREF_KEY_WEATHER_ALERT");
	}

	public boolean getDisplayPressureCheck(boolean defaultValue) {
		return prefs.getBoolean("display_pressure_check", defaultValue);
	}

	/**
	 * The fixed fallback true matches displayPressureCheck in PreferenceKeys, but it is written
	 * again as a literal here, so changing one does not change the other.
	 */
	public boolean getDisplayPressureCheck() {
		return prefs.getBoolean("display_pressure_check", true);
	}

	public boolean getDisplayWavesCheck(boolean defaultValue) {
		return prefs.getBoolean("display_waves_check", defaultValue);
	}

	public boolean getDisplayWavesCheck() {
		return prefs.getBoolean("display_waves_check", true);
	}

	public boolean getMarlinWeather(boolean defaultValue) {
		return prefs.getBoolean("SHARED_PREF_KEY_MARLIN_WEATHER", defaultValue);
	}

	public boolean getMarlinWeather() {
		return prefs.getBoolean("SHARED_PREF_KEY_MARLIN_WEATHER", false);
	}

	@NonNull
	protected MultiProcessPreferences getPrefs() {
		return prefs;
	}

	/**
	 * Returns 0 when nothing is stored; getVesselCourseOr lets the caller pass another fallback,
	 * such as NaN, to tell an unset course from a real heading of 0.
	 */
	public float getVesselCourse() {
		return prefs.getFloat("shared_pref_key_vessel_course", 0.f);
	}

	public float getVesselCourseOr(float defaultValue) {
		return prefs.getFloat("shared_pref_key_vessel_course", defaultValue);
	}

	/**
	 * Unlike the other fixed-fallback getters, this one falls back to the inherited vesselLatitude
	 * field, which is null; getVesselLongitude does the same with vesselLongitude.
	 */
	public String getVesselLatitude() {
		return prefs.getString("shared_pref_key_vessel_latitude", vesselLatitude);
	}

	public String getVesselLatitudeOr(String defaultValue) {
		return prefs.getString("shared_pref_key_vessel_latitude", defaultValue);
	}

	public String getVesselLongitude() {
		return prefs.getString("shared_pref_key_vessel_longitude", vesselLongitude);
	}

	public String getVesselLongitudeOr(String defaultValue) {
		return prefs.getString("shared_pref_key_vessel_longitude", defaultValue);
	}

	public boolean getWeatherAlert(boolean defaultValue) {
		return prefs.getBoolean("SHARED_PREF_KEY_WEATHER_ALERT", defaultValue);
	}

	public boolean getWeatherAlert() {
		return prefs.getBoolean("SHARED_PREF_KEY_WEATHER_ALERT", false);
	}

	public void setDisplayPressureCheck(boolean value) {
		prefs.putBoolean("display_pressure_check", value);
	}

	public void setDisplayWavesCheck(boolean value) {
		prefs.putBoolean("display_waves_check", value);
	}

	public void setMarlinWeather(boolean value) {
		prefs.putBoolean("SHARED_PREF_KEY_MARLIN_WEATHER", value);
	}

	public void setVesselCourse(float value) {
		prefs.putFloat("shared_pref_key_vessel_course", value);
	}

	public void setVesselLatitude(String value) {
		prefs.putString("shared_pref_key_vessel_latitude", value);
	}

	public void setVesselLongitude(String value) {
		prefs.putString("shared_pref_key_vessel_longitude", value);
	}

	public void setWeatherAlert(boolean value) {
		prefs.putBoolean("SHARED_PREF_KEY_WEATHER_ALERT", value);
	}
}
