package com.belvaren.fes;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.belvaren.log.AppLogger;
import com.belvaren.prefs.MultiProcessPreferences;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The class responsible for keeping track of the applications that are registered to receive updates from the FES service.
 */
public class ClientAppRegistry {
    private static final String TAG = "ClientAppRegistry";
    /**
     * The value is a comma-joined list of package names. Android package names cannot contain
     * commas, so splitting restores them.
     */
    private static final String PREFS_KEY = "PREFS_FES_CLIENT_APPS";
    private MultiProcessPreferences preferences;

    public ClientAppRegistry(@NonNull Context context) {
        preferences = MultiProcessPreferences.getInstance(context);
    }

    /**
     * Returns whether the provided package is already registered to receive updates.
     *
     * @param packageName The package name to check
     * @return Returns true if provided package is already registered otherwise false
     * @throws IllegalArgumentException Throws IllegalArgumentException if provided packageName is null
     */
    public boolean isRegistered(String packageName) {
        if (packageName == null) {
            throw new IllegalArgumentException("The package name cannot be null");
        }

        ArrayList<String> packages = loadPackages();
        return packages.contains(packageName);
    }

    /**
     * Registers the provided package and persists it to shared preferences for future retrieval
     *
     * @param packageName The package to register
     * @throws IllegalArgumentException Throws IllegalArgumentException if provided packageName is null
     */
    public void register(String packageName) {
        if (packageName == null) {
            throw new IllegalArgumentException("The package name cannot be null");
        }

        AppLogger.debug(TAG, "Registering app with package: " + packageName);
        ArrayList<String> packages = loadPackages();
        // Keeps the list free of duplicates, so unregister's single remove clears a package fully.
        if(!packages.contains(packageName))
            packages.add(packageName);

        savePackages(packages);
    }

    /**
     * Removes/Unregisters the provided package and persist changes to shared preferences.
     *
     * @param packageName The package name to remove
     * @throws IllegalArgumentException Throws IllegalArgumentException if provided packageName is null
     */
    public void unregister(String packageName) {
        if (packageName == null) {
            throw new IllegalArgumentException("The package name cannot be null");
        }

        AppLogger.debug(TAG, "Deregistering app with package: " + packageName);
        ArrayList<String> packages = loadPackages();
        AppLogger.debug(TAG, "Registered: " + packages);
        // Removing a package that is not registered leaves the list unchanged, but it is still
        // saved.
        packages.remove(packageName);
        savePackages(packages);
    }

    /**
     * Utility method to persist provided packages in the list provided in shared preferences.
     *
     * @param packages The list of package names to persist
     */
    private void savePackages(@NonNull ArrayList<String> packages) {
        // An empty list is stored as an empty string, which loadPackages reads back as no
        // packages.
        String packageList = TextUtils.join(",", packages);
        preferences.putString(PREFS_KEY, packageList);
    }

    /**
     * Retrieves the list of persisted packages registered for broadcasts.
     *
     * @return List of persisted package names registered to receive broadcasts
     */
    @NonNull
    public ArrayList<String> loadPackages() {
        ArrayList<String> packages = new ArrayList<>();
        // The default covers the first run, when nothing has been saved yet.
        String packageList = preferences.getString(PREFS_KEY, "");

        if (!packageList.isEmpty()) {
            String[] array = packageList.split(",");
            if (array.length > 0) {
                packages = new ArrayList<>(Arrays.asList(array));
            }
        }

        return packages;
    }
}
