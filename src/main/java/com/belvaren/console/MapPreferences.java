/*
 * Defines the preferences file name, the key strings and the default values for map settings that
 * subclasses read and write. Each FieldBinding field pairs one key with its default. The three map
 * file and layer fields name MultiProcessPreferences as their source; the others give no source.
 * Subclasses supply the SharedPreferences through requirePreferences, which backs both
 * getPreferences and hasLastLocation.
 */
package com.belvaren.console;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.belvaren.annotations.FieldBinding;
import com.belvaren.prefs.MultiProcessPreferences;
import com.belvaren.map.util.MapConstants;

import java.util.HashSet;
import java.util.Set;

public abstract class MapPreferences {

    protected static final String PREFS_NAME = "MapPrefs";

    /**
     * DefaultMapPreferences repeats these key strings as literals. If a key is changed here but
     * not there, reads and writes split across two keys.
     */
    private static final String KEY_NO_ZONE_DIALOG = "SHARED_PREF_KEY_HIDE_NO_ZONE_DISPLAYED_DIALOG";
    private static final String KEY_DISCLAIMER_DIALOG = "SHARED_PREF_KEY_HIDE_DISCLAIMER_DIALOG";
    private static final String KEY_ENTERED_ZONES = "SHARED_PREF_KEY_ENTERED_ZONES";
    private static final String KEY_LAST_LOCATION_LAT = "SHARED_PREF_KEY_LAST_LOCATION_LAT";
    private static final String KEY_LAST_LOCATION_LONG = "SHARED_PREF_KEY_LAST_LOCATION_LONG";
    private static final String KEY_MARINE_MAP_FILE = "SHARED_PREF_MARINE_MAP_FILE_NAME";
    private static final String KEY_LAND_MAP_FILE = "SHARED_PREF_LAND_MAP_FILE_NAME";
    private static final String KEY_MAP_LAYER = "SHARED_PREF_MAP_LAYER_SELECTION";

    @FieldBinding(source = MultiProcessPreferences.class, name = KEY_MARINE_MAP_FILE)
    protected final String marineMapFileName = MapConstants.CMAP_CACHE_FILE;

    @FieldBinding(source = MultiProcessPreferences.class, name = KEY_LAND_MAP_FILE)
    protected final String landMapFileName = "";
    @FieldBinding(source = MultiProcessPreferences.class, name = KEY_MAP_LAYER)
    protected final String mapLayerSelection = null;
    @FieldBinding(name = KEY_NO_ZONE_DIALOG)
    protected final boolean noZoneDialogHidden = false;
    @FieldBinding(name = KEY_DISCLAIMER_DIALOG)
    protected final boolean disclaimerHidden = false;
    /**
     * A single mutable set per instance, which the subclass hands out as the fallback for entered
     * zones.
     */
    @FieldBinding(name = KEY_ENTERED_ZONES)
    protected final Set<String> enteredZones = new HashSet<>();
    @FieldBinding(name = KEY_LAST_LOCATION_LAT)
    protected final float lastLocationLat = 0;
    @FieldBinding(name = KEY_LAST_LOCATION_LONG)
    protected final float lastLocationLong = 0;

    protected abstract @NonNull SharedPreferences requirePreferences();

    public SharedPreferences getPreferences() {
        return requirePreferences();
    }

    /**
     * True only when both coordinate keys are present. After removeLastLocationLong alone, it
     * returns false even though the latitude is still stored.
     */
    public boolean hasLastLocation() {
        return requirePreferences().contains(KEY_LAST_LOCATION_LAT) &&
                requirePreferences().contains(KEY_LAST_LOCATION_LONG);
    }
}
