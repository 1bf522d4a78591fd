/*
 * Wraps the multi-process preferences for the log upload and log file switches behind one lazily
 * created instance. setUploadEnabled writes the flag, then records the current time as the upload
 * start when enabling or removes it when disabling. It then passes the new state to LogUpload.
 * getUploadStartDate returns -1 whenever no start time is stored.
 */
package com.belvaren.preferences;

import android.content.Context;

import androidx.annotation.NonNull;

import com.belvaren.prefs.MultiProcessPreferences;
import com.belvaren.logs.upload.LogUpload;

public class LogUploadPreferences {
    private static LogUploadPreferences instance;
    private MultiProcessPreferences preferences;

    private LogUploadPreferences(@NonNull Context context) {
        preferences = MultiProcessPreferences.getInstance(context);
    }

    public static LogUploadPreferences getInstance(@NonNull Context context) {
        // Only the first caller's context is kept; contexts passed later are ignored.
        if (instance == null) {
            instance = new LogUploadPreferences(context);
        }
        return instance;
    }

    public long getUploadStartDate() {
        // Returns -1 before upload is first enabled and again after it is disabled, because
        // disabling removes the key.
        return preferences.getLong(PrefKeys.UPLOAD_START_DATE_KEY, -1L);
    }

    public boolean isUploadEnabled() {
        return preferences.getBoolean(PrefKeys.UPLOAD_KEY, false);
    }

    public boolean isThoriumLogEnabled() {
        return preferences.getBoolean(PrefKeys.THORIUM_LOG_ENABLED_KEY, false);
    }

    public void setThoriumLogEnabled(boolean enabled) {
        preferences.putBoolean(PrefKeys.THORIUM_LOG_ENABLED_KEY, enabled);
    }

    public void setUploadEnabled(boolean enabled) {
        preferences.putBoolean(PrefKeys.UPLOAD_KEY, enabled);
        // Enabling again while upload is already on resets the start time to now.
        if (enabled) {
            preferences.putLong(PrefKeys.UPLOAD_START_DATE_KEY, System.currentTimeMillis());
        } else {
            preferences.remove(PrefKeys.UPLOAD_START_DATE_KEY);
        }
        LogUpload.setEnabled(enabled);
    }

    public boolean clear() {
        // Returns the store's clear() result. If the store clears these keys, the start date then
        // reads as -1.
        return preferences.clear();
    }

    private static class PrefKeys {
        private static final String UPLOAD_KEY = "PREF_LOGS_UPLOAD";
        private static final String UPLOAD_START_DATE_KEY = "PREF_LOGS_UPLOAD_START_DATE";
        private static final String THORIUM_LOG_ENABLED_KEY = "SHARED_PREF_KEY_LOG_THORIUM_ISENABLED";
    }
}
