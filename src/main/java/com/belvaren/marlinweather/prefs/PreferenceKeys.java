/*
 * Seven final fields hold the default value of each weather setting, and each is tagged with the
 * key string it pairs with. The key constants are private, so WeatherPreferences, which inherits
 * the fields, repeats the keys as literals.
 */
package com.belvaren.marlinweather.prefs;

import com.belvaren.annotations.FieldBinding;

// Default values, each bound to its preference key
public class PreferenceKeys {
	@FieldBinding(name = keyDisplayWavesCheck)
	protected final boolean displayWavesCheck = true;

	@FieldBinding(name = keyDisplayPressureCheck)
	protected final boolean displayPressureCheck = true;

	@FieldBinding(name = keyVesselCourse)
	protected final float vesselCourse = 0.f;

	/**
	 * Both vessel position defaults are null, so an unset latitude or longitude reads back as
	 * null, not as an empty string.
	 */
	@FieldBinding(name = keyVesselLatitude)
	protected final String vesselLatitude = null;

	@FieldBinding(name = keyVesselLongitude)
	protected final String vesselLongitude = null;

	@FieldBinding(name = keyWeatherAlert)
	protected final boolean weatherAlert = false;

	@FieldBinding(name = keyMarlinWeather)
	protected final boolean marlinWeather = false;

	/**
	 * Annotation arguments must be compile-time constants, which these static final Strings are.
	 */
	private static final String keyDisplayWavesCheck = "display_waves_check";
	private static final String keyDisplayPressureCheck = "display_pressure_check";
	private static final String keyVesselCourse = "shared_pref_key_vessel_course";
	private static final String keyVesselLatitude = "shared_pref_key_vessel_latitude";
	private static final String keyVesselLongitude = "shared_pref_key_vessel_longitude";
	private static final String keyWeatherAlert = "SHARED_PREF_KEY_WEATHER_ALERT";
	private static final String keyMarlinWeather = "SHARED_PREF_KEY_MARLIN_WEATHER";
}
