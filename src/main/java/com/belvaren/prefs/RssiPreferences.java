/*
 * Per-process singleton over the Tray store "rssiPreferencesModule" at version 1. It adds no keys
 * or accessors of its own, so callers read and write through the inherited TrayPreferences
 * methods.
 */
package com.belvaren.prefs;

import android.content.Context;

import androidx.annotation.NonNull;

import net.grandcentrix.tray.TrayPreferences;

public class RssiPreferences extends TrayPreferences {
    private static final int VERSION = 1;

    private static final String PREFERENCES_NAME = "rssiPreferencesModule";

    private static RssiPreferences instance;

    /**
     * Synchronized lazy creation, so later calls ignore their context argument.
     */
    public static synchronized RssiPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new RssiPreferences(context);
        }

        return instance;
    }

    private RssiPreferences(@NonNull Context context) {
        super(context, PREFERENCES_NAME, VERSION);
    }
}
