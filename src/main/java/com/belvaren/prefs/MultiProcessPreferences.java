/*
 * Shared key-value store used by PreferenceUtils, reached through a synchronized singleton.
 * Migration runs in onCreate. It first rewrites the old whitelist string set as a JSON string in
 * place. Next it sends SKIP_FORM_FIRST_SCREEN to PreferenceManager2 and imports every other old
 * key under the same name. Last, it deletes the old file when the entry counts match or when the
 * file held nothing.
 */
package com.belvaren.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.belvaren.preferences2.PreferenceManager2;
import com.belvaren.log.AppLogger;
import com.google.gson.Gson;

import net.grandcentrix.tray.TrayPreferences;
import net.grandcentrix.tray.core.SharedPreferencesImport;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A singleton backed by the "clsa_multi_process_preferences" store. When onCreate(int) runs, keys from
 * the old "shared_preferences" file are moved into this store.
 */
public class MultiProcessPreferences extends TrayPreferences {
    private static final int VERSION = 1;
    private static final String TAG = "MultiProcessPreferences";

    private static MultiProcessPreferences instance;

    /**
     * Built once per process; later calls ignore their context argument.
     */
    public static synchronized MultiProcessPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new MultiProcessPreferences(context);
        }

        return instance;
    }

    private MultiProcessPreferences(@NonNull Context context) {
        super(context, "clsa_multi_process_preferences", VERSION);
    }

    private void migrateOldSharedPreferences() {
        // Whether this file exists decides if any migration happens, so a process that finds no
        // file only logs.
        File oldPreferenceFile = new File(getContext().getApplicationInfo().dataDir + "/"+"shared_prefs/shared_preferences.xml");
        if (oldPreferenceFile.exists()) {
            AppLogger.info(TAG, "old shared_pref file has been detected");

            SharedPreferences sharedPreferences = getContext().getSharedPreferences("shared_preferences", Context.MODE_PRIVATE);
            // The HashMap copy fixes the key set and count before convertWhitelistEmailsToJson
            // edits the same SharedPreferences.
            Set<? extends Map.Entry<String, ?>> entries = new HashMap<>(sharedPreferences.getAll()).entrySet();

            if (entries.size() != 0) {
                // Runs before the import loop, so the whitelist key already holds a JSON string
                // when the loop imports it.
                convertWhitelistEmailsToJson(sharedPreferences);
                int skipped = 0;
                for (Map.Entry<String, ?> entry : entries) {
                    String key = entry.getKey();
                    // This key is counted in skipped so the later count check expects one fewer
                    // entry in this store.
                    if (key.equals("SKIP_FORM_FIRST_SCREEN")) {
                        AppLogger.verbose(TAG, "SKIP_FORM_FIRST_SCREEN_KEY found!");
                        skipped++;
                        if (entry.getValue() != null) {
                            boolean value = (Boolean) entry
                                    .getValue();

                            AppLogger.verbose(TAG, "Migrating skipFormInstructions value: " + value + " to ODKThoriumPrefs");
                            PreferenceManager2.getInstance(getContext()).setSkipFormFirstScreen(value);

                            // We shouldn't migrate this
                        }
                    } else {
                        // Imports the key under the same name in this store.
                        migrate(new SharedPreferencesImport(getContext(), "shared_preferences", key, key));
                    }
                }

                // The old file is deleted only when this store holds as many entries as the
                // snapshot, less the keys routed elsewhere. Otherwise the file is kept.
                if (entries.size() - skipped == getAll().size()) {
                    AppLogger.info(TAG, "old shared_pref file successfully migrated into Tray module");

                    // For example, with 5 old keys including SKIP_FORM_FIRST_SCREEN, the file is
                    // removed only if this store then holds 4 entries; a failed delete only skips
                    // the log line.
                    if (oldPreferenceFile.delete()) {
                        AppLogger.info(TAG, "old shared_pref file removed");
                    }

                }
            } else {
                // An old file with no entries is removed without importing anything.
                if (oldPreferenceFile.delete()) {
                    AppLogger.info(TAG, "old shared_pref file removed");
                }
            }
        } else {
            AppLogger.info(TAG, "No shared_pref file found");
        }
    }

    /**
     * The superclass call runs before migration starts.
     */
    @Override
    protected void onCreate(int oldVersion) {
        super.onCreate(oldVersion);

        migrateOldSharedPreferences();
    }

    @Override
    protected void onUpgrade(int oldVersion, int newVersion) {
        super.onUpgrade(oldVersion, newVersion);

        throw null;
    }

    /**
     * Rewrites the string set under the same key as a JSON array string, for example a set of
     * "a@x" and "b@y" becomes ["a@x","b@y"] in the set's iteration order. apply changes the
     * in-memory preferences at once and writes to disk later.
     */
    private void convertWhitelistEmailsToJson(SharedPreferences sharedPreferences) {
        final String PREF_WHITELIST = "SHARED_PREF_KEY_WHITELIST_EMAILS";

        if (!sharedPreferences.contains(PREF_WHITELIST)) {
            return; // no need to convert
        }

        Set<String> whiteList = sharedPreferences.getStringSet(PREF_WHITELIST, new HashSet<String>());
        String json = new Gson().toJson(whiteList.toArray());

        sharedPreferences.edit().putString(PREF_WHITELIST, json).apply();
    }
}
