package com.belvaren.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.belvaren.AppConstants;

public class DelayHelper {
    /**
     * Reads the delay in milliseconds previously added to a preference, and
     * sleeps the current thread for said amount, or a default value if none.
     */
    public static void sleepFromPreference(final Context context, final String key, final int defValue) {
        // MODE_MULTI_PROCESS makes the value be reread, so a delay written by another process is
        // seen.
        final SharedPreferences timingSynchronization = context.getSharedPreferences("timing_shared_pref",
                AppConstants.MULTI_PROCESS_MODE | Context.MODE_MULTI_PROCESS);
        // The value is stored as an int of milliseconds, and defValue applies when the key is
        // absent. An interrupt just ends the wait early.
        final long delayMillis = timingSynchronization.getInt(key, defValue);
        try {
            Thread.sleep(delayMillis);
        } catch (InterruptedException | NullPointerException e) {
            // Ignore the delay when it is interrupted
        }
    }
}
