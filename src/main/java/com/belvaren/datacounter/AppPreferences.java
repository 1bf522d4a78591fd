/*
 * Reads, writes and removes typed values in a MultiProcessPreferences store under fixed string
 * keys, covering GPS fix fields, data-consumption limit flags, registration details and
 * profile-update retry state. Every accessor goes straight to the store with no caching, so the
 * next read returns what the last write stored. No-argument getters fall back either to a field
 * inherited from RegistrationData or to a fixed constant, while the overloads take the fallback
 * from the caller. Dates are kept as strings produced by DateConverter, and clearAll wipes the
 * whole store rather than only the keys named here.
 */
package com.belvaren.datacounter;

import android.content.Context;

import androidx.annotation.NonNull;

import com.belvaren.prefs.MultiProcessPreferences;

import java.util.Date;

/**
 * Extends RegistrationData, whose fields (lat, lng, gpsTime, userName and others) serve as
 * fallbacks for the matching no-argument getters when a key has never been written.
 */
public class AppPreferences extends RegistrationData {

    /**
     * Single store handle, set once in the constructor, that every method in this class and in
     * RegistrationData reads and writes through.
     */
    private final MultiProcessPreferences prefs;

    public AppPreferences(@NonNull Context context) {
        // The application context is passed so that the store does not keep a reference to a
        // shorter-lived Activity or Service context given by the caller.
        prefs = MultiProcessPreferences.getInstance(context.getApplicationContext());
    }

    /**
     * Hands the same store to RegistrationData, so the superclass and this class work on one set
     * of keys.
     */
    @Override
    @NonNull
    protected MultiProcessPreferences getPreferences() {
        return this.prefs;
    }

    /**
     * Falls back to the inherited lat field only when "txt_lat" is absent from the store.
     */
    public String getLatitude() {
        return this.prefs.getString("txt_lat", lat);
    }

    public String getLongitude() {
        return prefs.getString("txt_long", lng);
    }

    public String getGpsTime() {
        return prefs.getString("txt_gpsTime", gpsTime);
    }

    public String getGpsDate() {
        return prefs.getString("txt_gpsDate", gpsDate);
    }

    public String getCourseOverGround() {
        return prefs.getString("txt_cog", cog);
    }

    public String getSpeedOverGround() {
        return prefs.getString("txt_sog", sog);
    }

    /**
     * A missing flag reads as false, so after removeDataLimit80Reached or clearAll this reports
     * the flag as not reached.
     */
    public boolean getDataLimit80Reached() {
        return prefs.getBoolean("SHARED_PREF_KEY_DATA_CONSUMPTION_DATA_LIMIT_80_REACHED", false);
    }

    public boolean getDataLimit100Reached() {
        return prefs.getBoolean("SHARED_PREF_KEY_DATA_CONSUMPTION_DATA_LIMIT_100_REACHED", false);
    }

    /**
     * -1 marks a timestamp that was never set, so callers need to test for it before treating the
     * value as a time.
     */
    public long getDataLimitTimestamp() {
        return prefs.getLong("SHARED_PREF_KEY_DATA_CONSUMPTION_DATA_LIMIT_TIMESTAMP", -1);
    }

    /**
     * -1 means no limit has been stored yet; callers must not treat it as a real limit.
     */
    public int getIridiumDataLimit() {
        return prefs.getInt("SHARED_PREF_KEY_DATA_CONSUMPTION_IRIDIUM_DATA_LIMIT", -1);
    }

    /**
     * The key ends with a space. The setter, remover and overload use the identical string, so an
     * edit to one of the four must be made to all of them, or stored values stop being found.
     */
    public String getAndroidVersion() {
        return prefs.getString("SHARED_PREF_KEY_REGISTRATION_ANDROID_VERSION ", "");
    }

    /**
     * Same trailing space in the key as the Android version entry; keep the getter, overload,
     * setter and remover in step.
     */
    public String getAppVersion() {
        return prefs.getString("SHARED_PREF_KEY_REGISTRATION_APP_VERSION ", "");
    }

    /**
     * Trailing space again; the key must match setFormPackageVersion and removeFormPackageVersion
     * character for character.
     */
    public String getFormPackageVersion() {
        return prefs.getString("SHARED_PREF_KEY_REGISTRATION_FORM_PACKAGE_VERSION ", "");
    }

    /**
     * Uses a lowercase key, unlike most keys here. -1 stands for no recorded update.
     */
    public long getLastUpdateDate() {
        return prefs.getLong("last_update_date", -1);
    }

    public String getBluetoothMac() {
        return prefs.getString("SHARED_PREF_KEY_REGISTRATION_BLUETOOTHMAC", bluetoothMac);
    }

    public String getBluetoothName() {
        return prefs.getString("SHARED_PREF_KEY_REGISTRATION_BLUETOOTHNAME", bluetoothName);
    }

    public boolean getFormConfigReceived() {
        return prefs.getBoolean("PREF_REGISTRATION_FORMCONFIG_RECEIVED", false);
    }

    /**
     * The fallback Date is formatted first, and the stored or fallback string is then parsed. Even
     * with nothing stored, the inherited lastSystemDateCheck therefore goes through a
     * format-then-parse round trip and keeps only the detail the format retains.
     */
    public Date getLastSystemDateCheck() {
        return DateConverter.parseDate(prefs.getString("SHARED_PREF_KEY_LAST_SYSTEM_DATE_CHECK", DateConverter.formatDate(lastSystemDateCheck)));
    }

    public int getGprsStatus() {
        return prefs.getInt("SHARED_PREF_KEY_GPRS_STATUS", gprsStatus);
    }

    public long getProfileUpdateLastDate() {
        return prefs.getLong("SHARED_PREF_KEY_PROFILE_UPDATE_LAST_DATE", profileUpdateLastDate);
    }

    /**
     * There is no inherited fallback here. A missing retry counter reads as 0, so after
     * removeProfileUpdateNbTries or clearAll counting starts again from zero.
     */
    public int getProfileUpdateNbTries() {
        return prefs.getInt("SHARED_PREF_KEY_PROFILE_UPDATE_NB_TRIES", 0);
    }

    public String getRegistrationDate() {
        return prefs.getString("SHARED_PREF_KEY_REGISTRATION_DATE", registrationDate);
    }

    public String getRegistrationTime() {
        return prefs.getString("SHARED_PREF_KEY_REGISTRATION_TIME", registrationTime);
    }

    /**
     * Defaults to an empty string rather than to an inherited field, unlike the neighbouring
     * registration getters.
     */
    public String getThoriumId() {
        return prefs.getString("SHARED_PREF_KEY_REGISTRATION_THORIUMID", "");
    }

    public String getEmailAddressPrefix() {
        return prefs.getString("SHARED_PREF_KEY_EMAIL_ADDRESS_PREFIX", "");
    }

    public String getUserAddress() {
        return prefs.getString("SHARED_PREF_KEY_REGISTRATION_USERADDRESS", userAddress);
    }

    public String getUserEmail() {
        return prefs.getString("SHARED_PREF_KEY_REGISTRATION_USEREMAIL", userEmail);
    }

    public String getUserName() {
        return prefs.getString("SHARED_PREF_KEY_REGISTRATION_USERNAME", userName);
    }

    /**
     * From here on, the overloads take the fallback from the caller instead of using an inherited
     * field or a constant.
     */
    public String getAndroidVersion(String defaultValue) {
        return prefs.getString("SHARED_PREF_KEY_REGISTRATION_ANDROID_VERSION ", defaultValue);
    }

    public String getAppVersion(String defaultValue) {
        return prefs.getString("SHARED_PREF_KEY_REGISTRATION_APP_VERSION ", defaultValue);
    }

    public String getFormPackageVersion(String defaultValue) {
        return prefs.getString("SHARED_PREF_KEY_REGISTRATION_FORM_PACKAGE_VERSION ", defaultValue);
    }

    public String getLatitude(String defaultValue) {
        return prefs.getString("txt_lat", defaultValue);
    }

    public String getLongitude(String defaultValue) {
        return prefs.getString("txt_long", defaultValue);
    }

    public String getGpsDate(String defaultValue) {
        return prefs.getString("txt_gpsDate", defaultValue);
    }

    public String getGpsTime(String defaultValue) {
        return prefs.getString("txt_gpsTime", defaultValue);
    }

    public String getCourseOverGround(String defaultValue) {
        return prefs.getString("txt_cog", defaultValue);
    }

    public String getSpeedOverGround(String defaultValue) {
        return prefs.getString("txt_sog", defaultValue);
    }

    public String getBluetoothMac(String defaultValue) {
        return prefs.getString("SHARED_PREF_KEY_REGISTRATION_BLUETOOTHMAC", defaultValue);
    }

    public String getBluetoothName(String defaultValue) {
        return prefs.getString("SHARED_PREF_KEY_REGISTRATION_BLUETOOTHNAME", defaultValue);
    }

    /**
     * Deleting the key makes the next no-argument read return the inherited bluetoothName rather
     * than a stored value.
     */
    public void removeBluetoothName() {
        prefs.remove("SHARED_PREF_KEY_REGISTRATION_BLUETOOTHNAME");
    }

    public boolean getDataLimit80Reached(boolean defaultValue) {
        return prefs.getBoolean("SHARED_PREF_KEY_DATA_CONSUMPTION_DATA_LIMIT_80_REACHED", defaultValue);
    }

    public boolean getDataLimit100Reached(boolean defaultValue) {
        return prefs.getBoolean("SHARED_PREF_KEY_DATA_CONSUMPTION_DATA_LIMIT_100_REACHED", defaultValue);
    }

    public long getDataLimitTimestamp(long defaultValue) {
        return prefs.getLong("SHARED_PREF_KEY_DATA_CONSUMPTION_DATA_LIMIT_TIMESTAMP", defaultValue);
    }

    public void removeLongitude() {
        prefs.remove("txt_long");
    }

    public void removeSpeedOverGround() {
        prefs.remove("txt_sog");
    }

    public int getIridiumDataLimit(int defaultValue) {
        return prefs.getInt("SHARED_PREF_KEY_DATA_CONSUMPTION_IRIDIUM_DATA_LIMIT", defaultValue);
    }

    public long getLastUpdateDate(long defaultValue) {
        return prefs.getLong("last_update_date", defaultValue);
    }

    public boolean getFormConfigReceived(boolean defaultValue) {
        return prefs.getBoolean("PREF_REGISTRATION_FORMCONFIG_RECEIVED", defaultValue);
    }

    /**
     * Same format-then-parse round trip as the no-argument version, with the caller's date as the
     * fallback.
     */
    public Date getLastSystemDateCheck(Date date) {
        return DateConverter.parseDate(prefs.getString("SHARED_PREF_KEY_LAST_SYSTEM_DATE_CHECK", DateConverter.formatDate(date)));
    }

    public int getGprsStatus(int defaultValue) {
        return prefs.getInt("SHARED_PREF_KEY_GPRS_STATUS", defaultValue);
    }

    public long getProfileUpdateLastDate(long defaultValue) {
        return prefs.getLong("SHARED_PREF_KEY_PROFILE_UPDATE_LAST_DATE", defaultValue);
    }

    public int getProfileUpdateNbTries(int defaultValue) {
        return prefs.getInt("SHARED_PREF_KEY_PROFILE_UPDATE_NB_TRIES", defaultValue);
    }

    public String getRegistrationDate(String defaultValue) {
        return prefs.getString("SHARED_PREF_KEY_REGISTRATION_DATE", defaultValue);
    }

    public String getRegistrationTime(String defaultValue) {
        return prefs.getString("SHARED_PREF_KEY_REGISTRATION_TIME", defaultValue);
    }

    public String getThoriumId(String defaultValue) {
        return prefs.getString("SHARED_PREF_KEY_REGISTRATION_THORIUMID", defaultValue);
    }

    public String getEmailAddressPrefix(String defaultValue) {
        return prefs.getString("SHARED_PREF_KEY_EMAIL_ADDRESS_PREFIX", defaultValue);
    }

    public String getUserAddress(String defaultValue) {
        return prefs.getString("SHARED_PREF_KEY_REGISTRATION_USERADDRESS", defaultValue);
    }

    public String getUserEmail(String defaultValue) {
        return prefs.getString("SHARED_PREF_KEY_REGISTRATION_USEREMAIL", defaultValue);
    }

    public String getUserName(String defaultValue) {
        return prefs.getString("SHARED_PREF_KEY_REGISTRATION_USERNAME", defaultValue);
    }

    public void removeAndroidVersion() {
        prefs.remove("SHARED_PREF_KEY_REGISTRATION_ANDROID_VERSION ");
    }

    public void removeAppVersion() {
        prefs.remove("SHARED_PREF_KEY_REGISTRATION_APP_VERSION ");
    }

    public void removeFormPackageVersion() {
        prefs.remove("SHARED_PREF_KEY_REGISTRATION_FORM_PACKAGE_VERSION ");
    }

    public void removeLatitude() {
        prefs.remove("txt_lat");
    }

    public void removeGpsDate() {
        prefs.remove("txt_gpsDate");
    }

    /**
     * Latitude is stored as text exactly as given; no number parsing or range check happens on the
     * way in.
     */
    public void setLatitude(String value) {
        prefs.putString("txt_lat", value);
    }

    public void removeGpsTime() {
        prefs.remove("txt_gpsTime");
    }

    public void removeCourseOverGround() {
        prefs.remove("txt_cog");
    }

    public void setLongitude(String value) {
        prefs.putString("txt_long", value);
    }

    /**
     * GPS date and time are kept as plain strings, so any formatting is the caller's job, both
     * when writing and when reading back.
     */
    public void setGpsDate(String value) {
        prefs.putString("txt_gpsDate", value);
    }

    public void setGpsTime(String value) {
        prefs.putString("txt_gpsTime", value);
    }

    public void setBluetoothName(String value) {
        prefs.putString("SHARED_PREF_KEY_REGISTRATION_BLUETOOTHNAME", value);
    }

    public void setCourseOverGround(String value) {
        prefs.putString("txt_cog", value);
    }

    public void setSpeedOverGround(String value) {
        prefs.putString("txt_sog", value);
    }

    public void setDataLimit80Reached(boolean value) {
        prefs.putBoolean("SHARED_PREF_KEY_DATA_CONSUMPTION_DATA_LIMIT_80_REACHED", value);
    }

    /**
     * Setting one threshold flag changes neither the other flag nor the timestamp; callers update
     * each key on its own.
     */
    public void setDataLimit100Reached(boolean value) {
        prefs.putBoolean("SHARED_PREF_KEY_DATA_CONSUMPTION_DATA_LIMIT_100_REACHED", value);
    }

    public void setDataLimitTimestamp(long value) {
        prefs.putLong("SHARED_PREF_KEY_DATA_CONSUMPTION_DATA_LIMIT_TIMESTAMP", value);
    }

    public void removeDataLimit80Reached() {
        prefs.remove("SHARED_PREF_KEY_DATA_CONSUMPTION_DATA_LIMIT_80_REACHED");
    }

    public void removeDataLimit100Reached() {
        prefs.remove("SHARED_PREF_KEY_DATA_CONSUMPTION_DATA_LIMIT_100_REACHED");
    }

    public void setAndroidVersion(String value) {
        prefs.putString("SHARED_PREF_KEY_REGISTRATION_ANDROID_VERSION ", value);
    }

    public void setAppVersion(String value) {
        prefs.putString("SHARED_PREF_KEY_REGISTRATION_APP_VERSION ", value);
    }

    /**
     * Must use exactly the same lowercase key as getLastUpdateDate and removeLastUpdateDate.
     */
    public void setLastUpdateDate(long value) {
        prefs.putLong("last_update_date", value);
    }

    public void removeRegistrationTime() {
        prefs.remove("SHARED_PREF_KEY_REGISTRATION_TIME");
    }

    public void setFormPackageVersion(String value) {
        prefs.putString("SHARED_PREF_KEY_REGISTRATION_FORM_PACKAGE_VERSION ", value);
    }

    public void setBluetoothMac(String value) {
        prefs.putString("SHARED_PREF_KEY_REGISTRATION_BLUETOOTHMAC", value);
    }

    public void removeFormConfigReceived() {
        prefs.remove("PREF_REGISTRATION_FORMCONFIG_RECEIVED");
    }

    public void setFormConfigReceived(boolean value) {
        prefs.putBoolean("PREF_REGISTRATION_FORMCONFIG_RECEIVED", value);
    }

    public void removeLastSystemDateCheck() {
        prefs.remove("SHARED_PREF_KEY_LAST_SYSTEM_DATE_CHECK");
    }

    /**
     * Stores the date as DateConverter text, the only form getLastSystemDateCheck can parse back.
     */
    public void setLastSystemDateCheck(Date date) {
        prefs.putString("SHARED_PREF_KEY_LAST_SYSTEM_DATE_CHECK", DateConverter.formatDate(date));
    }

    public void setGprsStatus(int value) {
        prefs.putInt("SHARED_PREF_KEY_GPRS_STATUS", value);
    }

    public void setSignalStrength(int value) {
        prefs.putInt("SHARED_PREF_KEY_SIGNAL_STRENGTH", value);
    }

    public void removeBluetoothMac() {
        prefs.remove("SHARED_PREF_KEY_REGISTRATION_BLUETOOTHMAC");
    }

    public void removeProfileUpdateLastDate() {
        prefs.remove("SHARED_PREF_KEY_PROFILE_UPDATE_LAST_DATE");
    }

    public void removeProfileUpdateNbTries() {
        prefs.remove("SHARED_PREF_KEY_PROFILE_UPDATE_NB_TRIES");
    }

    public void removeIridiumDataLimit() {
        prefs.remove("SHARED_PREF_KEY_DATA_CONSUMPTION_IRIDIUM_DATA_LIMIT");
    }

    public void removeDataLimitTimestamp() {
        prefs.remove("SHARED_PREF_KEY_DATA_CONSUMPTION_DATA_LIMIT_TIMESTAMP");
    }

    public void removeGprsStatus() {
        prefs.remove("SHARED_PREF_KEY_GPRS_STATUS");
    }

    public void removeLastUpdateDate() {
        prefs.remove("last_update_date");
    }

    /**
     * Clears the entire underlying store, including keys written through getPreferences by
     * RegistrationData. After that, every getter returns its fallback.
     */
    public void clearAll() {
        prefs.clear();
    }

    /**
     * Callers pass the new count: nothing here increments it, so a retry means reading
     * getProfileUpdateNbTries, adding one and writing the result back.
     */
    public void setProfileUpdateNbTries(int value) {
        prefs.putInt("SHARED_PREF_KEY_PROFILE_UPDATE_NB_TRIES", value);
    }

    public void setProfileUpdateLastDate(long value) {
        prefs.putLong("SHARED_PREF_KEY_PROFILE_UPDATE_LAST_DATE", value);
    }

    public void setIridiumDataLimit(int value) {
        prefs.putInt("SHARED_PREF_KEY_DATA_CONSUMPTION_IRIDIUM_DATA_LIMIT", value);
    }

    public void setUserEmail(String value) {
        prefs.putString("SHARED_PREF_KEY_REGISTRATION_USEREMAIL", value);
    }

    public void setRegistrationDate(String value) {
        prefs.putString("SHARED_PREF_KEY_REGISTRATION_DATE", value);
    }

    public void setRegistrationTime(String value) {
        prefs.putString("SHARED_PREF_KEY_REGISTRATION_TIME", value);
    }

    /**
     * Pairs with getThoriumId, which returns an empty string until this has been called.
     */
    public void setThoriumId(String value) {
        prefs.putString("SHARED_PREF_KEY_REGISTRATION_THORIUMID", value);
    }

    public void setUserAddress(String value) {
        prefs.putString("SHARED_PREF_KEY_REGISTRATION_USERADDRESS", value);
    }

    public void setUserName(String value) {
        prefs.putString("SHARED_PREF_KEY_REGISTRATION_USERNAME", value);
    }

    public void setEmailAddressPrefix(String value) {
        prefs.putString("SHARED_PREF_KEY_EMAIL_ADDRESS_PREFIX", value);
    }

    public void removeUserEmail() {
        prefs.remove("SHARED_PREF_KEY_REGISTRATION_USEREMAIL");
    }

    public void removeRegistrationDate() {
        prefs.remove("SHARED_PREF_KEY_REGISTRATION_DATE");
    }

    public void removeThoriumId() {
        prefs.remove("SHARED_PREF_KEY_REGISTRATION_THORIUMID");
    }

    public void removeUserAddress() {
        prefs.remove("SHARED_PREF_KEY_REGISTRATION_USERADDRESS");
    }

    public void removeEmailAddressPrefix() {
        prefs.remove("SHARED_PREF_KEY_EMAIL_ADDRESS_PREFIX");
    }

    public void removeUserName() {
        prefs.remove("SHARED_PREF_KEY_REGISTRATION_USERNAME");
    }
}
