/*
 * Stand-in for the Tray library (net.grandcentrix.tray), which no registry serves: a store of
 * key/value pairs per module, with a version and hooks to create or upgrade the store. Each module
 * keeps its values, as strings, in the SharedPreferences file "tray_<module>" of the app; the
 * module versions are kept in "tray_versions". The app runs in one process, so SharedPreferences
 * serve all of its components. The store methods carry the names the app calls
 * (putString, putInt, putLong, putFloat, putBoolean).
 */
package net.grandcentrix.tray.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public abstract class Preferences {
    private final Context context;
    private final String module;
    private final SharedPreferences store;

    public Preferences(Context context, String module, int version) {
        this.context = context.getApplicationContext();
        this.module = module;
        this.store = this.context.getSharedPreferences("tray_" + module, Context.MODE_PRIVATE);
        SharedPreferences versions = this.context.getSharedPreferences("tray_versions", Context.MODE_PRIVATE);
        int oldVersion = versions.getInt(module, 0);
        if (oldVersion == 0) {
            onCreate(version);
        } else if (oldVersion < version) {
            onUpgrade(oldVersion, version);
        }
        if (oldVersion != version) {
            versions.edit().putInt(module, version).commit();
        }
    }

    public Context getContext() {
        return context;
    }

    /**
     * Called once, when the store of this module is first opened.
     */
    protected void onCreate(int initialVersion) {
    }

    protected void onUpgrade(int oldVersion, int newVersion) {
        throw new IllegalStateException("Can't upgrade module " + module + " from version "
                + oldVersion + " to " + newVersion + ": onUpgrade is not implemented");
    }

    /**
     * Moves each value found by an import into this store and removes it from its old place.
     */
    public void migrate(SharedPreferencesImport... migrations) {
        for (SharedPreferencesImport migration : migrations) {
            SharedPreferences old = context.getSharedPreferences(migration.sharedPrefsName, Context.MODE_PRIVATE);
            if (old.contains(migration.sharedPrefsKey)) {
                Object value = old.getAll().get(migration.sharedPrefsKey);
                if (put(migration.trayKey, value == null ? null : String.valueOf(value))) {
                    old.edit().remove(migration.sharedPrefsKey).commit();
                }
            }
        }
    }

    public Collection<TrayItem> getAll() {
        Collection<TrayItem> items = new ArrayList<>();
        for (Map.Entry<String, ?> entry : store.getAll().entrySet()) {
            items.add(new TrayItem(module, entry.getKey(), (String) entry.getValue()));
        }
        return items;
    }

    public String getString(String key, String defaultValue) {
        return store.getString(key, defaultValue);
    }

    public boolean contains(String key) {
        return store.contains(key);
    }

    public boolean putString(String key, String value) {
        return put(key, value);
    }

    public boolean putInt(String key, int value) {
        return put(key, String.valueOf(value));
    }

    public boolean putLong(String key, long value) {
        return put(key, String.valueOf(value));
    }

    public boolean putFloat(String key, float value) {
        return put(key, String.valueOf(value));
    }

    public boolean putBoolean(String key, boolean value) {
        return put(key, String.valueOf(value));
    }

    private boolean put(String key, String value) {
        return store.edit().putString(key, value).commit();
    }

    public boolean remove(String key) {
        return store.edit().remove(key).commit();
    }

    public boolean clear() {
        return store.edit().clear().commit();
    }
}
