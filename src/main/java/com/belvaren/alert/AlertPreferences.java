/*
 * Reads, writes and removes a single password entry in a multi-process preference store obtained
 * for the application context. The store reaches BasePreferences through getStore, and both
 * classes use the same key string. getPasswordOrDefault takes its fallback from the caller, while
 * getPassword falls back to the inherited passwordKeyName field.
 */
package com.belvaren.alert;

import android.content.Context;

import androidx.annotation.NonNull;

import com.belvaren.prefs.MultiProcessPreferences;

public class AlertPreferences extends BasePreferences {

    private final MultiProcessPreferences store;

    public AlertPreferences(@NonNull Context context) {
        Context appContext = context.getApplicationContext();
        store = MultiProcessPreferences.getInstance(appContext);
    }

    public String getPasswordOrDefault(String defaultValue) {
        return store.getString("SHARED_PREF_KEY_ALERT_FULL_HISTORY_PASSWORD", defaultValue);
    }

    @NonNull
    @Override
    protected MultiProcessPreferences getStore() {
        return store;
    }

    public void clear() {
        store.clear();
    }

    public String getPassword() {
        return store.getString("SHARED_PREF_KEY_ALERT_FULL_HISTORY_PASSWORD", passwordKeyName);
    }

    @Override
    public void removePassword() {
        store.remove("SHARED_PREF_KEY_ALERT_FULL_HISTORY_PASSWORD");
    }

    public void setPassword(String password) { store.putString("SHARED_PREF_KEY_ALERT_FULL_HISTORY_PASSWORD", password); }
}
