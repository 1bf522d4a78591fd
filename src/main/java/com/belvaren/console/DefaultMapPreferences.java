/*
 * Reads and writes map settings that live in two stores. The private SharedPreferences file named
 * by PREFS_NAME holds the dialog flags, entered zones and last location. The
 * MultiProcessPreferences instance holds the land and marine map file names and the layer
 * selection. Some getters fall back to the base class field defaults (enteredZones,
 * mapLayerSelection, marineMapFileName), while others take the default from the caller. Writes to
 * SharedPreferences go through apply, so the new value is visible in memory at once and is written
 * to disk later.
 */
package com.belvaren.console;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.belvaren.prefs.MultiProcessPreferences;

import java.util.Set;

/**
 * Map preferences backed by {@link SharedPreferences} and a {@link MultiProcessPreferences} store.
 */
public class DefaultMapPreferences extends MapPreferences {

    private final SharedPreferences prefs;
    private final MultiProcessPreferences store;

    public DefaultMapPreferences(@NonNull Context context) {
        // Both stores are built from the application context. The file name comes from the base
        // class, so requirePreferences and hasLastLocation read the same file these methods write.
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        store = MultiProcessPreferences.getInstance(context.getApplicationContext());
    }

    @Override
    @NonNull
    protected SharedPreferences requirePreferences() {
        return prefs;
    }

    /**
     * Returns the caller's default when the key is absent. The same key also backs getLandMapFile,
     * which falls back to an empty string instead.
     */
    public String getLandMapFileName(String defaultValue) {
        return store.getString("SHARED_PREF_LAND_MAP_FILE_NAME", defaultValue);
    }

    public String getMarineMapFileName(String defaultValue) {
        return store.getString("SHARED_PREF_MARINE_MAP_FILE_NAME", defaultValue);
    }

    /**
     * Wipes both stores: the SharedPreferences part applies asynchronously, and the store part
     * goes through its own clear.
     */
    public void clearAll() {
        prefs.edit().clear().apply();
        store.clear();
    }

    public void setLandMapFileName(String landMapFileName) {
        store.putString("SHARED_PREF_LAND_MAP_FILE_NAME", landMapFileName);
    }

    public void setMarineMapFileName(String marineMapFileName) {
        store.putString("SHARED_PREF_MARINE_MAP_FILE_NAME", marineMapFileName);
    }

    public void removeNoZoneDialogHidden() {
        prefs.edit()
                .remove("SHARED_PREF_KEY_HIDE_NO_ZONE_DISPLAYED_DIALOG")
                .apply();
    }

    /**
     * Removing only one coordinate is enough to make hasLastLocation return false.
     */
    public void removeLastLocationLat() {
        prefs.edit()
                .remove("SHARED_PREF_KEY_LAST_LOCATION_LAT")
                .apply();
    }

    public void removeLastLocationLong() {
        prefs.edit()
                .remove("SHARED_PREF_KEY_LAST_LOCATION_LONG")
                .apply();
    }

    public void removeMapLayerSelection() {
        store.remove("SHARED_PREF_MAP_LAYER_SELECTION");
    }

    public void removeLandMapFileName() {
        store.remove("SHARED_PREF_LAND_MAP_FILE_NAME");
    }

    public void removeMarineMapFileName() {
        store.remove("SHARED_PREF_MARINE_MAP_FILE_NAME");
    }

    @NonNull
    protected MultiProcessPreferences getPreferenceStore() {
        return store;
    }

    /**
     * When the key is absent, this returns the base class's single HashSet instance. Callers must
     * not modify the returned set, whether it is stored or is the default.
     */
    public Set<String> getEnteredZones() {
        return prefs.getStringSet("SHARED_PREF_KEY_ENTERED_ZONES", enteredZones);
    }

    /**
     * Returns 0 when the key is absent, so a stored 0 looks the same as no value; check
     * hasLastLocation first.
     */
    public float getLastLocationLat() {
        return prefs.getFloat("SHARED_PREF_KEY_LAST_LOCATION_LAT", 0);
    }

    public float getLastLocationLong() {
        return prefs.getFloat("SHARED_PREF_KEY_LAST_LOCATION_LONG", 0);
    }

    /**
     * Falls back to the base field, which is null.
     */
    public String getMapLayerSelection() {
        return store.getString("SHARED_PREF_MAP_LAYER_SELECTION", mapLayerSelection);
    }

    public String getLandMapFile() {
        return store.getString("SHARED_PREF_LAND_MAP_FILE_NAME", "");
    }

    /**
     * Falls back to the base field, which is MapConstants.CMAP_CACHE_FILE.
     */
    public String getMarineMapFile() {
        return store.getString("SHARED_PREF_MARINE_MAP_FILE_NAME", marineMapFileName);
    }

    public boolean isDisclaimerHidden() {
        return prefs.getBoolean("SHARED_PREF_KEY_HIDE_DISCLAIMER_DIALOG", false);
    }

    public boolean isNoZoneDialogHidden() {
        return prefs.getBoolean("SHARED_PREF_KEY_HIDE_NO_ZONE_DISPLAYED_DIALOG", false);
    }

    public String getMapLayerOrDefault(String defaultValue) {
        return store.getString("SHARED_PREF_MAP_LAYER_SELECTION", defaultValue);
    }

    public boolean getNoZoneDialogHiddenOr(boolean orValue) {
        return prefs.getBoolean("SHARED_PREF_KEY_HIDE_NO_ZONE_DISPLAYED_DIALOG", orValue);
    }

    public void setDisclaimerHidden(boolean hideDisclaimerDialog) {
        prefs.edit().putBoolean("SHARED_PREF_KEY_HIDE_DISCLAIMER_DIALOG", hideDisclaimerDialog).apply();
    }

    public void removeEnteredZones() {
        prefs.edit()
                .remove("SHARED_PREF_KEY_ENTERED_ZONES")
                .apply();
    }

    public void removeDisclaimerHidden() {
        prefs.edit()
                .remove("SHARED_PREF_KEY_HIDE_DISCLAIMER_DIALOG")
                .apply();
    }


    public boolean getDisclaimerHiddenOr(boolean orValue) {
        return prefs.getBoolean("SHARED_PREF_KEY_HIDE_DISCLAIMER_DIALOG", orValue);
    }

    public void setEnteredZones(Set<String> enteredZones) {
        prefs.edit().putStringSet("SHARED_PREF_KEY_ENTERED_ZONES", enteredZones).apply();
    }

    /**
     * The coordinate is kept as a float, so it holds only about seven significant digits.
     */
    public void setLastLocationLat(float lastLocationLat) {
        prefs.edit().putFloat("SHARED_PREF_KEY_LAST_LOCATION_LAT", lastLocationLat).apply();
    }

    public void setMapLayerSelection(String mapLayerSelection) {
        store.putString("SHARED_PREF_MAP_LAYER_SELECTION", mapLayerSelection);
    }

    public Set<String> getEnteredZonesOr(Set<String> orValue) {
        return prefs.getStringSet("SHARED_PREF_KEY_ENTERED_ZONES", orValue);
    }

    public float getLastLocationLongOr(float orValue) {
        return prefs.getFloat("SHARED_PREF_KEY_LAST_LOCATION_LONG", orValue);
    }

    public void setNoZoneDialogHidden(boolean noZoneDialogHidden) {
        prefs.edit().putBoolean("SHARED_PREF_KEY_HIDE_NO_ZONE_DISPLAYED_DIALOG", noZoneDialogHidden).apply();
    }

    public float getLastLocationLatOr(float orValue) {
        return prefs.getFloat("SHARED_PREF_KEY_LAST_LOCATION_LAT", orValue);
    }

    public void setLastLocationLong(float lastLocationLong) {
        prefs.edit().putFloat("SHARED_PREF_KEY_LAST_LOCATION_LONG", lastLocationLong).apply();
    }
}
