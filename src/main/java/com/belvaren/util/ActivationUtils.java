package com.belvaren.util;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.iridium.model.ConnectionMode;
import app.iridium.model.NetworkType;
import app.iridium.model.impl.NetworkStatus.NetworkState;

import com.belvaren.datacounter.AppPreferences;

import java.util.Date;

/**
 * Provides utility functions for working with the pseudo random
 * activation patterns
 */
public class ActivationUtils {

    /**
     * 1 << 6 = 64.
     */
    private final static int FLAG_BIT = 1 << 6;

    /**
     * Returns the current network type to fall on with a given pattern and a start time
     * (where the '0-th' minute is set to be)
     * @param startTime time in milliseconds since epoch
     * @return null if pattern is null
     */
    @Nullable
    public static NetworkType getCurrentEntry(long startTime, @Nullable ConnectionMode pattern) {
        return getEntryForTime(startTime, new Date().getTime(), pattern);
    }

    /**
     * Returns the entry on a pattern given a start time and a time
     * @return null if pattern is null
     */
    @Nullable
    public static NetworkType getEntryForTime(long startTime, long time, @Nullable ConnectionMode pattern) {
        NetworkType entry = null;
        if (pattern != null) {
            long tdiff = time - startTime;
            //one entry per five-minute slot
            int index = Math.round(tdiff / 300000);
            NetworkType[] networks = pattern.getNetworks();
            // The pattern repeats: with 4 entries, slot 5 maps to entry 1.
            entry = networks[index % networks.length];
        }

        return entry;
    }

    public static void setActivationStatus(@NonNull Context context, @Nullable NetworkState value) {
        AppPreferences appPreferences = new AppPreferences(context);
        if(value!=null) {
            appPreferences.setGprsStatus(value.getCode());
        } else {
            //default state
            appPreferences.setGprsStatus(NetworkState.NOT_ACTIVATED.getCode());
        }
    }

    public static NetworkState getActivationStatus(@NonNull Context context) {
        AppPreferences appPreferences = new AppPreferences(context);
        NetworkState state = NetworkState.fromCode(appPreferences.getGprsStatus());
        // Unknown or unset codes fall back to NOT_ACTIVATED, matching what setActivationStatus
        // stores for null.
        if(state == null) {
            return  NetworkState.NOT_ACTIVATED;
        }
        return state;
    }

    public static boolean hasFlag(int networkTypeId) {
        // This is true when bit 6 is set: 70 has it, 6 does not.
        return (networkTypeId & FLAG_BIT) > 0;
    }

}
