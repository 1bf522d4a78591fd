/*
 * Stand-in for the Tray library (net.grandcentrix.tray), which no registry serves: names one value
 * of an Android SharedPreferences file that Preferences.migrate moves into a Tray module.
 */
package net.grandcentrix.tray.core;

import android.content.Context;

public class SharedPreferencesImport {
    final String sharedPrefsName;
    final String sharedPrefsKey;
    final String trayKey;

    public SharedPreferencesImport(Context context, String sharedPrefsName, String sharedPrefsKey, String trayKey) {
        this.sharedPrefsName = sharedPrefsName;
        this.sharedPrefsKey = sharedPrefsKey;
        this.trayKey = trayKey;
    }
}
