/*
 * Static shortcuts for reading, writing and removing keys in the MultiProcessPreferences
 * singleton, with each call fetching the instance again through getInstance. The getters return
 * the caller's default for a missing key. put chooses the typed Tray setter from the value's
 * runtime type.
 */
package com.belvaren.prefs;

import android.content.Context;

import net.grandcentrix.tray.core.Preferences;

/**
 * Preference utils class.
 */
public class PreferenceUtils {
    /**
     * Any getter here can be the first use of the singleton, so it may trigger the migration in
     * MultiProcessPreferences.onCreate.
     */
    public static int getInt(Context context, String key, int defValue) {
        return MultiProcessPreferences.getInstance(context).getInt(key, defValue);
    }

    public static String getString(Context context, String key, String defValue) {
        return MultiProcessPreferences.getInstance(context).getString(key, defValue);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return MultiProcessPreferences.getInstance(context).getBoolean(key, defValue);
    }

    public static float getFloat(Context context, String key, float defValue) {
        return MultiProcessPreferences.getInstance(context).getFloat(key, defValue);
    }

    public static long getLong(Context context, String key, long defValue) {
        return MultiProcessPreferences.getInstance(context).getLong(key, defValue);
    }

    /**
     * Dispatches on the runtime class, so put(ctx, "k", 3) autoboxes to Integer and goes to
     * putInt. A Double such as 3.0, a null, or any other type is not stored, and the method
     * returns false.
     */
    public static boolean put(Context context, String key, Object value) {
        Preferences preferences = MultiProcessPreferences.getInstance(context);

        if (value instanceof String) {
            return preferences.putString(key, ((String) value));
        } else if (value instanceof Integer) {
            return preferences.putInt(key, ((Integer) value).intValue());
        } else if (value instanceof Boolean) {
            return preferences.putBoolean(key, ((Boolean) value).booleanValue());
        } else if (value instanceof Long) {
            return preferences.putLong(key, ((Long) value).longValue());
        } else if (value instanceof Float) {
            return preferences.putFloat(key, ((Float) value).floatValue());
        }

        return false;
    }

    public static boolean remove(Context context, String key) {
        return MultiProcessPreferences.getInstance(context).remove(key);
    }
}
