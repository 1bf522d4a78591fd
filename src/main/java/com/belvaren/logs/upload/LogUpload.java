/*
 * Acts as a process-wide logging front end that stores log entries in the local table for later
 * upload, but only while upload is enabled. initialize must run first: it creates the single
 * instance from the application context and reads the enabled flag from LogUploadPreferences. Each
 * static level method then builds a LogEntry with an Android priority and inserts it through
 * LogDataSource. Enabling schedules the periodic upload service, and disabling cancels it.
 */
package com.belvaren.logs.upload;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.belvaren.logs.upload.model.LogEntry;
import com.belvaren.preferences.LogUploadPreferences;

public class LogUpload {
    private boolean enabled;
    private LogDataSource dataSource;
    private Context context;
    /**
     * Null until initialize runs, and null again after reset.
     */
    private static LogUpload instance;

    private LogUpload(Context context) {
        this.context = context;
        dataSource = new LogDataSource(context.getContentResolver());
    }

    public static void error(String tag, String msg ) {
        // The literals 6 here and 5 in warn are the values of Log.ERROR and Log.WARN.
        log(6, tag, msg);
    }

    @NonNull
    public static LogUpload initialize(@NonNull  Context context) {

        // Later calls return the existing instance without re-reading preferences or rescheduling.
        if(instance == null) {
            instance = new LogUpload(context.getApplicationContext());
            instance.applyPreferences(context.getApplicationContext());
        }

        return instance;
    }

    public static void warn(String tag, String msg ) {
        log(5, tag, msg);
    }

    private LogDataSource getDataSource() {
        return dataSource;
    }

    private boolean isInitialized() {
        return instance != null;
    }

    public void applyPreferences(Context context) {
        enabled = LogUploadPreferences.getInstance(context).isUploadEnabled();
        if( enabled ) {
            UploadLogsIntentService.schedulePeriodicUpload(context);
        }
    }

    private static LogUpload requireInstance() {
        if(instance == null)
            throw new IllegalStateException("Must initialize LogUpload before using getInstance()");

        return instance;
    }

    private boolean isEnabled() {
        return enabled;
    }

    public static void verbose(String tag, String msg ) {
        log(Log.VERBOSE, tag, msg);
    }

    public static void wtf(String tag, String msg ) {
        log(Log.ASSERT, tag, msg);
    }

    public static void debug(String tag, String msg ) {
        log(Log.DEBUG, tag, msg);
    }

    public static void setEnabled(boolean enabled) {
        // Before initialize this does nothing; the flag is then taken from preferences when
        // initialize runs.
        if( instance != null ) {
            requireInstance().enabled = enabled;
            if(enabled)
                UploadLogsIntentService.schedulePeriodicUpload(requireInstance().context);
            else
                UploadLogsIntentService.cancelPeriodicUpload(requireInstance().context);
        }
    }

    public static void info(String tag, String msg ) {
        log(Log.INFO, tag, msg);
    }

    @VisibleForTesting
    public static void reset() {
        instance = null;
    }

    private static void log(int priority, String tag, String msg) {
        // Throws IllegalStateException if called before initialize; while disabled, the message is
        // dropped.
        if( requireInstance().isEnabled() ) {
            LogEntry entry = new LogEntry(priority, tag, msg);
            requireInstance().getDataSource().insertLog(entry);
        }
    }
}
