/*
 * Keeps a few app flags in a tray AppPreferences store behind a single lazily created instance, so
 * all callers share one store. Each setter writes one boolean key, and the matching getter reads
 * it back with a fixed default.
 */
package com.belvaren.preferences2;

import android.content.Context;

import androidx.annotation.NonNull;

import net.grandcentrix.tray.AppPreferences;

public class PreferenceManager2 {
    /**
     * Created on the first getInstance call with that call's context; later calls return it and
     * ignore their own context.
     */
    private static PreferenceManager2 instance = null;
    private AppPreferences store;

    private static final String vmsConnectedKey="PREF_IS_VMS_CONNECTED";
    public static final String swipeEnabledKey ="PREF_SWIPE_ENABLED";
    public static final String skipFormFirstScreenKey ="SKIP_FORM_FIRST_SCREEN";
    public static final String regionPrefixKey ="SHARED_PREF_KEY_REGION_PREFIX";
    public static final boolean defaultTrue =true;
    public static final boolean defaultFalse =false;


    private PreferenceManager2(@NonNull Context context) {
        store = new AppPreferences(context);
    }

    public static PreferenceManager2 getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new PreferenceManager2(context);
        }
        return instance;
    }

    public void setSkipFormFirstScreen(boolean skip) {
        store.putBoolean(skipFormFirstScreenKey, skip);
    }

    public boolean isSkipFormFirstScreen() {
        return store.getBoolean(skipFormFirstScreenKey,defaultFalse);
    }

    public boolean isRegionEnabled(String name) {
        // Each region has its own key, the prefix joined to the name, e.g. "north" gives
        // SHARED_PREF_KEY_REGION_PREFIXnorth; an unset region reads false.
        return store.getBoolean(regionPrefixKey+name,defaultFalse);
    }
    /**
     * Writes the same key that isVmsConnected reads.
     */
    public void setBluetoothConnected(boolean enable) {
        store.putBoolean(vmsConnectedKey, enable);
    }
    public boolean isVmsConnected() {
        return store.getBoolean(vmsConnectedKey,defaultFalse);
    }
    public void setRegionEnabled(@NonNull String name, boolean enable) {
        store.putBoolean(regionPrefixKey+name, enable);
    }
    public void removeRegion(@NonNull String name) {
        // After removal the region reads false again, the getter's default.
        store.remove(regionPrefixKey+name);
    }
    public boolean isSwipeEnabled() {
        // Swipe reads as enabled until false is stored.
        return store.getBoolean(swipeEnabledKey,defaultTrue);
    }
    public void setSwipeEnabled(boolean enable) {
        store.putBoolean(swipeEnabledKey, enable);
    }

}
