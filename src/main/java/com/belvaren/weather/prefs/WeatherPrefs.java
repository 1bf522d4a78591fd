package com.belvaren.weather.prefs;

import android.content.Context;

import androidx.annotation.NonNull;

import com.belvaren.prefs.MultiProcessPreferences;

/*
 ****************************************************************************************************
 * <p/>
 * Provides a type specific facility for tracking weather related preferences.
 *
 * </p>
 ****************************************************************************************************
 */
public class WeatherPrefs extends WeatherPrefKeys
{
	private final MultiProcessPreferences store;

	/**
	 * Instantiates a new weather prefs.
	 *
	 * @param context the context
	 */
	public WeatherPrefs(@NonNull Context context)
	{
		// Holding the application context keeps this object from retaining the activity or service
		// passed in.
		store = MultiProcessPreferences.getInstance(context.getApplicationContext());
	}

	/**
	 * Clear all.
	 */
	public void clearAll()
	{
		// Clears the whole store in one call, not just the keys named in WeatherPrefKeys.
		store.clear();
	}

	/**
	 * Gets the high seas area position.
	 *
	 * @param defValue the def value
	 * @return the high seas area position
	 */
	public int getHighSeasAreaPosition(int defValue)
	{
		// These literals repeat the private key constants in WeatherPrefKeys, which this subclass
		// cannot reach; a typo here reads and writes a different key than the one the bound
		// default is declared for.
		return (store.getInt("SHARED_PREF_KEY_WEATHER_NEWREQUEST_HIGHSEAS_AREA_SPINNERLASTSELECTEDPOSITION", defValue));
	}

	/**
	 * Gets the offshore area position.
	 *
	 * @param defValue the def value
	 * @return the offshore area position
	 */
	public int getOffshoreAreaPosition(int defValue)
	{
		return (store.getInt("SHARED_PREF_KEY_WEATHER_NEWREQUEST_OFFSHORE_AREA_SPINNERLASTSELECTEDPOSITION", defValue));
	}

	/**
	 * Removes the high seas area position.
	 */
	public void removeHighSeasAreaPosition()
	{
		store.remove("SHARED_PREF_KEY_WEATHER_NEWREQUEST_HIGHSEAS_AREA_SPINNERLASTSELECTEDPOSITION");
	}

	/**
	 * Removes the offshore area position.
	 */
	public void removeOffshoreAreaPosition()
	{
		store.remove("SHARED_PREF_KEY_WEATHER_NEWREQUEST_OFFSHORE_AREA_SPINNERLASTSELECTEDPOSITION");
	}

	/**
	 * Removes the offshore subarea position.
	 */
	public void removeOffshoreSubareaPosition()
	{
		store.remove("SHARED_PREF_KEY_WEATHER_NEWREQUEST_OFFSHORE_SUBAREA_SPINNERLASTSELECTEDPOSITION");
	}

	/**
	 * Removes the offshore zone position.
	 */
	public void removeOffshoreZonePosition()
	{
		store.remove("SHARED_PREF_KEY_WEATHER_NEWREQUEST_OFFSHORE_ZONE_SPINNERLASTSELECTEDPOSITION");
	}

	/**
	 * Sets the high seas area position.
	 *
	 * @param lastSelection the new high seas area position
	 */
	public void setHighSeasAreaPosition(int lastSelection)
	{
		store.putInt("SHARED_PREF_KEY_WEATHER_NEWREQUEST_HIGHSEAS_AREA_SPINNERLASTSELECTEDPOSITION", lastSelection);
	}

	/**
	 * Sets the offshore area position.
	 *
	 * @param lastSelection the new offshore area position
	 */
	public void setOffshoreAreaPosition(int lastSelection)
	{
		store.putInt("SHARED_PREF_KEY_WEATHER_NEWREQUEST_OFFSHORE_AREA_SPINNERLASTSELECTEDPOSITION", lastSelection);
	}

	/**
	 * Sets the offshore subarea position.
	 *
	 * @param lastSelection the new offshore subarea position
	 */
	public void setOffshoreSubareaPosition(int lastSelection)
	{
		store.putInt("SHARED_PREF_KEY_WEATHER_NEWREQUEST_OFFSHORE_SUBAREA_SPINNERLASTSELECTEDPOSITION", lastSelection);
	}

	/**
	 * Gets the high seas area position, falling back to the bound default.
	 */
	public int getHighSeasAreaPosition()
	{
		// The no-argument getters fall back to the inherited bound defaults: 0 for positions and
		// version code, true for the two flags, 7 for the autoclean duration.
		return (store.getInt("SHARED_PREF_KEY_WEATHER_NEWREQUEST_HIGHSEAS_AREA_SPINNERLASTSELECTEDPOSITION", highSeasAreaPosition));
	}

	/**
	 * Gets the offshore area position, falling back to the bound default.
	 */
	public int getOffshoreAreaPosition()
	{
		return (store.getInt("SHARED_PREF_KEY_WEATHER_NEWREQUEST_OFFSHORE_AREA_SPINNERLASTSELECTEDPOSITION", offshoreAreaPosition));
	}

	/**
	 * Gets the offshore subarea position, falling back to the bound default.
	 */
	public int getOffshoreSubareaPosition()
	{
		return (store.getInt("SHARED_PREF_KEY_WEATHER_NEWREQUEST_OFFSHORE_SUBAREA_SPINNERLASTSELECTEDPOSITION", offshoreSubareaPosition));
	}

	/**
	 * Gets the offshore zone position, falling back to the bound default.
	 */
	public int getOffshoreZonePosition()
	{
		return (store.getInt("SHARED_PREF_KEY_WEATHER_NEWREQUEST_OFFSHORE_ZONE_SPINNERLASTSELECTEDPOSITION", offshoreZonePosition));
	}

	/**
	 * Gets the store.
	 *
	 * @return the store
	 */
	@NonNull
	protected MultiProcessPreferences getStore()
	{
		// Exposed to subclasses for keys this class has no accessor for, such as the Canada
		// positions.
		return (store);
	}

	/**
	 * Gets the version code.
	 *
	 * @return the version code
	 */
	public int getVersionCode()
	{
		// With nothing stored this returns versionCode, 0 unless a subclass changed it.
		return (store.getInt("SHARED_PREF_KEY_WEATHER_NEWREQUEST_FORVERSIONCODE", versionCode));
	}

	/**
	 * Whether weather autoclean is enabled, falling back to the bound default.
	 */
	public boolean isAutocleanWeatherEnabled()
	{
		// KEY_AUTOCLEAN_ENABLED and KEY_AUTOCLEAN_DURATION are public in WeatherPrefKeys, so these
		// methods use the constants rather than literals.
		return (store.getBoolean(KEY_AUTOCLEAN_ENABLED, autocleanWeatherEnabled));
	}

	/**
	 * Whether the wait message should be shown, falling back to the bound default.
	 */
	public boolean shouldShowWaitMessage()
	{
		return (store.getBoolean("SHOW_WAIT_MESSAGE", showWaitMessage));
	}

	/**
	 * Should autoclean weather data.
	 *
	 * @param defValue the def value
	 * @return true, if autoclean is enabled
	 */
	public boolean isAutocleanWeatherEnabled(boolean defValue)
	{
		// The defValue overloads ignore the bound defaults entirely; the caller's value decides
		// the result when nothing is stored.
		return (store.getBoolean(KEY_AUTOCLEAN_ENABLED, defValue));
	}

	/**
	 * Should show wait message.
	 *
	 * @param defValue the def value
	 * @return true, if the wait message should be shown
	 */
	public boolean shouldShowWaitMessage(boolean defValue)
	{
		return (store.getBoolean("SHOW_WAIT_MESSAGE", defValue));
	}

	/**
	 * Sets the autoclean weather data.
	 *
	 * @param shouldAutoclean the new autoclean weather data
	 */
	public void setAutocleanWeatherEnabled(boolean shouldAutoclean)
	{
		store.putBoolean(KEY_AUTOCLEAN_ENABLED, shouldAutoclean);
	}

	/**
	 * Gets the offshore subarea position.
	 *
	 * @param defValue the def value
	 * @return the offshore subarea position
	 */
	public int getOffshoreSubareaPosition(int defValue)
	{
		return (store.getInt("SHARED_PREF_KEY_WEATHER_NEWREQUEST_OFFSHORE_SUBAREA_SPINNERLASTSELECTEDPOSITION", defValue));
	}

	/**
	 * Gets the offshore zone position.
	 *
	 * @param defValue the def value
	 * @return the offshore zone position
	 */
	public int getOffshoreZonePosition(int defValue)
	{
		return (store.getInt("SHARED_PREF_KEY_WEATHER_NEWREQUEST_OFFSHORE_ZONE_SPINNERLASTSELECTEDPOSITION", defValue));
	}

	/**
	 * Gets the version code.
	 *
	 * @param defValue the def value
	 * @return the version code
	 */
	public int getVersionCode(int defValue)
	{
		return (store.getInt("SHARED_PREF_KEY_WEATHER_NEWREQUEST_FORVERSIONCODE", defValue));
	}

	/**
	 * Sets the autoclean weather duration.
	 *
	 * @param autocleanDuration the new autoclean weather duration
	 */
	public void setAutocleanWeatherDuration(int autocleanDuration)
	{
		// The duration is stored as given with no range check, so zero or negative values persist
		// as is.
		store.putInt(KEY_AUTOCLEAN_DURATION, autocleanDuration);
	}

	/**
	 * Remove version code.
	 */
	public void removeVersionCode()
	{
		store.remove("SHARED_PREF_KEY_WEATHER_NEWREQUEST_FORVERSIONCODE");
	}

	/**
	 * Remove wait message.
	 */
	public void removeWaitMessage()
	{
		// After removal shouldShowWaitMessage() returns showWaitMessage again, true by default, so
		// removing is not the same as setting false.
		store.remove("SHOW_WAIT_MESSAGE");
	}

	/**
	 * Gets the autoclean weather duration, falling back to the bound default.
	 */
	public int getAutocleanWeatherDuration()
	{
		return (store.getInt(KEY_AUTOCLEAN_DURATION, autocleanWeatherDuration));
	}

	/**
	 * Sets the offshore zone position.
	 *
	 * @param lastSelection the new offshore zone position
	 */
	public void setOffshoreZonePosition(int lastSelection)
	{
		store.putInt("SHARED_PREF_KEY_WEATHER_NEWREQUEST_OFFSHORE_ZONE_SPINNERLASTSELECTEDPOSITION", lastSelection);
	}

	/**
	 * Sets the version code.
	 *
	 * @param newVersionCode the new version code
	 */
	public void setVersionCode(int newVersionCode)
	{
		store.putInt("SHARED_PREF_KEY_WEATHER_NEWREQUEST_FORVERSIONCODE", newVersionCode);
	}

	/**
	 * Gets the autoclean weather duration.
	 *
	 * @param defValue the def value
	 * @return the autoclean weather duration
	 */
	public int getAutocleanWeatherDuration(int defValue)
	{
		return (store.getInt(KEY_AUTOCLEAN_DURATION, defValue));
	}

	/**
	 * Removes the autoclean weather duration.
	 */
	public void removeAutocleanWeatherDuration()
	{
		store.remove(KEY_AUTOCLEAN_DURATION);
	}

	/**
	 * Removes the autoclean weather enabled.
	 */
	public void removeAutocleanWeatherEnabled()
	{
		store.remove(KEY_AUTOCLEAN_ENABLED);
	}

	/**
	 * Sets the wait message.
	 *
	 * @param showMessage the new wait message
	 */
	public void setWaitMessage(boolean showMessage)
	{
		store.putBoolean("SHOW_WAIT_MESSAGE", showMessage);
	}
}
