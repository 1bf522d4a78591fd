/*
 * Per-process singleton over the Tray store "checkMailboxPreferencesModule". It holds three
 * mailbox-check settings: the timestamp of the last check, whether checks run periodically, and
 * the checking period. Each getter returns a fixed default when its key has never been written: 0
 * for the last check, false for periodic, and DEFAULT_CHECKING_PERIOD for the period.
 */
package com.belvaren.prefs;

import android.content.Context;

import androidx.annotation.NonNull;

import net.grandcentrix.tray.TrayPreferences;

public class MailboxCheckPreferences extends TrayPreferences {
    public static final long DEFAULT_DELAY = 30;
    private static final String LAST_CHECK_KEY = "SHARED_PREF_KEY_LAST_MAILBOX_CHECK";
    public static final String MINIMAL_DELAY_KEY = "SHARED_PREF_KEY_MINIMAL_DELAY_BEFORE_CHECKING_MAILBOX";
    public static final long DEFAULT_CHECKING_PERIOD = 120;
    private static final String CHECKING_PERIOD_KEY = "SHARED_PREF_KEY_CHECKING_MAILBOX_PERIOD";
    private static final String PERIODICALLY_KEY = "CHECKING_MAILBOX_PERIODICALLY";
    private static final int VERSION = 1;
    private static final String PREFERENCES_NAME = "checkMailboxPreferencesModule";
    private static MailboxCheckPreferences instance;

    /**
     * Synchronized so that threads racing on first use share one instance; after that, calls
     * ignore their context argument.
     */
    public static synchronized MailboxCheckPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new MailboxCheckPreferences(context);
        }

        return instance;
    }

    private MailboxCheckPreferences(@NonNull Context context) {
        // Passes the literal 1 as the store version, the same value as VERSION.
        super(context, PREFERENCES_NAME, 1);
    }

    public void setCheckingPeriod(long checkingPeriod) {
        putLong(CHECKING_PERIOD_KEY, checkingPeriod);
    }

    /**
     * Returns 0 until setLastMailboxCheck has stored a timestamp.
     */
    public long getLastMailboxCheck() {
        return getLong(LAST_CHECK_KEY, 0);
    }

    public long getCheckingPeriod() {
        return getLong(CHECKING_PERIOD_KEY, DEFAULT_CHECKING_PERIOD);
    }

    public boolean isCheckingPeriodically() {
        return getBoolean(PERIODICALLY_KEY, false);
    }

    public void setCheckingPeriodically(boolean periodically){
        putBoolean(PERIODICALLY_KEY, periodically);
    }

    public void setLastMailboxCheck(long checkTimestamp){
        putLong(LAST_CHECK_KEY, checkTimestamp);
    }
}
