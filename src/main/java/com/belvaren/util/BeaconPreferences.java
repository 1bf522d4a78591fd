/*
 * Stores the chosen ModemType as its name string under one key in MultiProcessPreferences and
 * reads it back. Reads fall back to the TRITON name when the key is absent. Writes go through
 * PreferenceUtils.put, and its success flag is logged and returned.
 */
package com.belvaren.util;

import android.content.Context;

import androidx.annotation.NonNull;

import app.iridium.model.ModemType;

import com.belvaren.log.AppLogger;
import com.belvaren.prefs.MultiProcessPreferences;
import com.belvaren.prefs.PreferenceUtils;

/**
 * Stores/retrieves data regarding the beacon type in SharedPreferences
 */
public class BeaconPreferences {

    //Shared preference keys related to beacon type
    public static final String BEACON_TYPE_PREF_KEY = "settings_beacon_type_user_preference";

    private static final String TAG = "BeaconPreferences";

    /**
     * With no stored key, TRITON's name is read and mapped back to a type; fromName's result is
     * returned unchecked, so an unknown stored name can give null.
     */
    public static ModemType getBeaconType(@NonNull Context context) {

        MultiProcessPreferences prefs = MultiProcessPreferences.getInstance(context);
        boolean hasPref = prefs.contains(BEACON_TYPE_PREF_KEY);
        //read from preferences
        String beaconName = prefs.getString(BEACON_TYPE_PREF_KEY, ModemType.TRITON.getName());
        //can be null
        ModemType type = ModemType.fromName(beaconName);
        AppLogger.info(TAG, "Beacon type in pref is " + type + (!hasPref ? " [DEFAULT]" : ""));

        return type;
    }

    public static String getBeaconTypeName(@NonNull Context context, @NonNull String defaultName) {
        MultiProcessPreferences prefs = MultiProcessPreferences.getInstance(context);
        boolean hasPref = prefs.contains(BEACON_TYPE_PREF_KEY);
        // defaultName is used only when the key is missing; a stored name goes through
        // getBeaconType and back to a name.
        return hasPref ? getBeaconType(context).getName() : defaultName;
    }

    /**
     * Updates the beacon type in the shared prefs
     * @return true if updating was successful
     */
    public static boolean setBeaconType(@NonNull Context context, @NonNull ModemType beaconType) {
        // The flag tells callers whether the value was saved.
        boolean result = PreferenceUtils.put(context, BEACON_TYPE_PREF_KEY, beaconType.getName());
        if (result) {
            AppLogger.info(TAG, "Beacon type updated to " + beaconType);
        } else {
            AppLogger.error(TAG, "Couldn't commit updated beacon type to shared prefs with " + beaconType);
        }

        return result;
    }
}
