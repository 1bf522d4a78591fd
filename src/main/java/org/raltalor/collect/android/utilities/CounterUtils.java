/*
 * Keeps one on/off counter flag in a private SharedPreferences file, so it survives restarts; both
 * methods must use the same file name and key to see each other's value.
 */
package org.raltalor.collect.android.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

public class CounterUtils {
    private static final String COUNTER_SHARED_PREFS_FILE = "counter_shared_preferences";
    private static final String SETTINGS_COUNTER_USER_PREFERENCE = "settings_counter_user_preference";

    public static boolean isCounterEnabled(@NonNull Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(COUNTER_SHARED_PREFS_FILE, Context.MODE_PRIVATE);
        // Reads as false until setCounterEnabled has stored a value.
        return sharedPreferences.getBoolean(SETTINGS_COUNTER_USER_PREFERENCE, false);
    }

    public static void setCounterEnabled(@NonNull Context context, boolean isEnabled) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(COUNTER_SHARED_PREFS_FILE, Context.MODE_PRIVATE);
        // apply writes to disk in the background, but later reads in this process see the new
        // value at once.
        sharedPreferences.edit().putBoolean(SETTINGS_COUNTER_USER_PREFERENCE, isEnabled).apply();
    }
}
