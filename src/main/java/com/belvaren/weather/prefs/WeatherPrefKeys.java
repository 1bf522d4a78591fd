/*
 * Defines the weather preference key names and pairs several of them, through FieldBinding
 * annotations, with protected fields whose initial values act as defaults. The subclass
 * WeatherPrefs reads and writes the store under these keys and passes the fields as fallbacks in
 * its no-argument getters, so a field's value matters only while its key is absent from the store.
 */
package com.belvaren.weather.prefs;

import com.belvaren.annotations.FieldBinding;

/**
 * <pre>
 ****************************************************************************************************
 * <p/>
 * Holds the preference keys and bound default values for weather related preferences, such as
 * the last selections made for new Weather data requests.
 * </p>
 ****************************************************************************************************
 * </pre>
 */
public class WeatherPrefKeys
{
	// preferences key names to keep selections around after an item has emerged from
	// various popup selections.
	private static final String KEY_VERSION_CODE                 = "SHARED_PREF_KEY_WEATHER_NEWREQUEST_FORVERSIONCODE";
	/**
	 * WeatherPrefs writes these private key strings out literally instead of using the constants,
	 * so renaming a key here must be repeated there or reads and writes will hit different
	 * entries.
	 */
	private static final String KEY_HIGH_SEAS_AREA_POSITION      = "SHARED_PREF_KEY_WEATHER_NEWREQUEST_HIGHSEAS_AREA_SPINNERLASTSELECTEDPOSITION";
	private static final String KEY_OFFSHORE_AREA_POSITION       = "SHARED_PREF_KEY_WEATHER_NEWREQUEST_OFFSHORE_AREA_SPINNERLASTSELECTEDPOSITION";
	private static final String KEY_OFFSHORE_SUBAREA_POSITION    = "SHARED_PREF_KEY_WEATHER_NEWREQUEST_OFFSHORE_SUBAREA_SPINNERLASTSELECTEDPOSITION";
	private static final String KEY_OFFSHORE_ZONE_POSITION       = "SHARED_PREF_KEY_WEATHER_NEWREQUEST_OFFSHORE_ZONE_SPINNERLASTSELECTEDPOSITION";
	public static final  String KEY_CANADA_AREA_POSITION         = "SHARED_PREF_KEY_WEATHER_NEWREQUEST_CANADA_AREA_SPINNERLASTSELECTEDPOSITION";
	public static final  String KEY_CANADA_SUBAREA_POSITION      = "SHARED_PREF_KEY_WEATHER_NEWREQUEST_CANADA_SUBAREA_SPINNERLASTSELECTEDPOSITION";
	public static final  String KEY_CANADA_ZONE_POSITION         = "SHARED_PREF_KEY_WEATHER_NEWREQUEST_CANADA_ZONE_SPINNERLASTSELECTEDPOSITION";
	private static final String KEY_SHOW_WAIT_MESSAGE            = "SHOW_WAIT_MESSAGE";
	/**
	 * Unlike the other keys, WeatherPrefs refers to these two through the constants, so a change
	 * here carries over.
	 */
	public static final  String KEY_AUTOCLEAN_ENABLED            = "SHARED_PREF_KEY_AUTOCLEAN_WEATHER_ISENABLED";
	public static final  String KEY_AUTOCLEAN_DURATION           = "SHARED_PREF_KEY_AUTOCLEAN_WEATHER_DURATION";

	// ---- these are the defaults for the weather data ----
	private static final int DEFAULT_AUTOCLEAN_DURATION = 7;


	/**
	 * Zero is what the no-argument position getters in WeatherPrefs return when nothing is stored
	 * or after the matching remove call.
	 */
	@FieldBinding(name = KEY_OFFSHORE_AREA_POSITION)
	protected int offshoreAreaPosition = 0;

	@FieldBinding(name = KEY_HIGH_SEAS_AREA_POSITION)
	protected int highSeasAreaPosition = 0;

	@FieldBinding(name = KEY_OFFSHORE_SUBAREA_POSITION)
	protected int offshoreSubareaPosition = 0;

	@FieldBinding(name = KEY_OFFSHORE_ZONE_POSITION)
	protected int offshoreZonePosition = 0;

	@FieldBinding(name = KEY_VERSION_CODE)
	protected int versionCode = 0;

	/**
	 * Both flags default to true, so the wait message and autoclean count as on until false is
	 * stored.
	 */
	@FieldBinding(name = KEY_SHOW_WAIT_MESSAGE)
	protected boolean showWaitMessage = true;

	@FieldBinding(name = KEY_AUTOCLEAN_ENABLED)
	protected boolean autocleanWeatherEnabled = true;

	/**
	 * Holds 7 from the constant, returned by getAutocleanWeatherDuration() until
	 * setAutocleanWeatherDuration stores a value.
	 */
	@FieldBinding(name = KEY_AUTOCLEAN_DURATION)
	protected int autocleanWeatherDuration = DEFAULT_AUTOCLEAN_DURATION;
}
