/*
 * Reads and writes Argos settings in the preference store that DefaultMapPreferences supplies: an
 * account synchronisation flag, a flag that hides the disclaimer, and the saved search criteria
 * (position count, day count, location classes, transmitters). Each call fetches the store afresh
 * through getPreferences. Every write goes through apply(), so the in-memory values change at once
 * while the disk write happens in the background. When nothing has been saved, the getters fall
 * back to false, 0 or an empty set.
 */
package com.belvaren.map.argos.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.obvavik.utils.NetworkUtils;
import com.belvaren.console.DefaultMapPreferences;

import java.util.HashSet;
import java.util.Set;

public class ArgosPrefs {

    private static final String newAccountSyncKey = "SHARED_PREF_ARGOS_NEW_ACCOUNT_SYNCHRONIZATION";
    private static final String hideDisclaimerKey = "SHARED_PREF_KEY_HIDE_ARGOS_DISCLAIMER_DIALOG";
    private static final String lastPositionsKey = "SHARED_PREF_ARGOS_SEARCH_CRITERIA_LAST_POSITIONS";
    private static final String lastDaysKey = "SHARED_PREF_ARGOS_SEARCH_CRITERIA_LAST_DAYS";
    private static final String locationClassesKey = "SHARED_PREF_ARGOS_SEARCH_CRITERIA_LOCATION_CLASSES";
    private static final String transmittersKey = "SHARED_PREF_ARGOS_SEARCH_CRITERIA_TRANSMITTERS";

    public static void setNewAccountSynchronization(Context context, boolean enabled) {
        ArgosPrefs.getPreferences(context)
                .edit()
                .putBoolean(newAccountSyncKey, enabled)
                .apply();
    }

    public static boolean isNewAccountSynchronization(Context context) {
        return ArgosPrefs.getPreferences(context).getBoolean(newAccountSyncKey, false);
    }

    /**
     * This only ever stores true, and no method here sets the flag back to false.
     */
    public static void setDisclaimerHidden(@NonNull Context context) {
        ArgosPrefs.getPreferences(context)
                .edit()
                .putBoolean(hideDisclaimerKey, true)
                .apply();
    }

    /**
     * Returns true only when the device has no network and the user has not hidden the disclaimer;
     * with a network it returns false whatever the flag holds.
     */
    public static boolean shouldShowDisclaimer(@NonNull Context context) {
        return !NetworkUtils.isNetworkAvailable(context) &&
                !ArgosPrefs.getPreferences(context).getBoolean(hideDisclaimerKey, false);
    }

    public static int getLastPositions(@NonNull Context context) {
        return ArgosPrefs.getPreferences(context).getInt(lastPositionsKey, 0);
    }

    public static int getLastDays(@NonNull Context context) {
        return ArgosPrefs.getPreferences(context).getInt(lastDaysKey, 0);
    }

    public static Set<String> getLocationClasses(@NonNull Context context) {
        return ArgosPrefs.getPreferences(context).getStringSet(locationClassesKey, new HashSet<>());
    }

    public static Set<String> getTransmitters(@NonNull Context context) {
        return ArgosPrefs.getPreferences(context).getStringSet(transmittersKey, new HashSet<>());
    }

    /**
     * All values go through one editor and one apply(), so they are stored together. When
     * hasTransmitters is false the transmitter set is not written and the set saved earlier stays
     * in place, while locationClasses is written every time.
     */
    public static void saveSearchCriteria(@NonNull Context context, int lastPositions, int lastDays,
                                          HashSet<String> locationClasses, boolean hasTransmitters,
                                          HashSet<String> transmitters) {

        SharedPreferences.Editor editor = ArgosPrefs.getPreferences(context)
                .edit()
                .putInt(lastPositionsKey, lastPositions)
                .putInt(lastDaysKey, lastDays)
                .putStringSet(locationClassesKey, locationClasses);

        if (hasTransmitters) {
            editor.putStringSet(transmittersKey, transmitters);
        }

        editor.apply();

    }

    /**
     * A new DefaultMapPreferences wrapper is built on each call, and the context must not be null.
     */
    @NonNull
    private static SharedPreferences getPreferences(@NonNull Context context) {
        return new DefaultMapPreferences(context).getPreferences();
    }
}
