/*
 * Runs the log-upload cycle on an IntentService worker thread whenever the upload action arrives,
 * either started directly or through AlarmScheduler. Each cycle first switches upload off in
 * preferences if it was turned on too long ago. It then reads all stored logs and sends them with
 * the stored id. Finally it prunes old and excess rows. On success the callback deletes exactly
 * the sent rows; on failure they stay and are read again in a later cycle unless pruning removes
 * them first.
 */
package com.belvaren.logs.upload;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.obvavik.utils.NetworkUtils;
import com.belvaren.datacounter.AppPreferences;
import com.belvaren.log.AppLogger;
import com.belvaren.logs.upload.model.LogEntry;
import com.belvaren.preferences.LogUploadPreferences;
import com.belvaren.util.AlarmScheduler;
import com.belvaren.webservice.ThoriumClient;
import com.belvaren.api.response.BaseResponse;
import com.belvaren.api.response.ResponseMeta;

import java.net.MalformedURLException;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class UploadLogsIntentService extends IntentService {

    private static final String TAG                     = UploadLogsIntentService.class.getSimpleName();
    private static final String ACTION_UPLOAD           = "com.belvaren.logs.upload.action.UPLOAD";
    private static final long INITIAL_DELAY_MS           = TimeUnit.MINUTES.toMillis(2);
    /**
     * Upload is switched off once its recorded start date is two hours or more in the past.
     */
    private static final long MAX_UPLOAD_ACTIVE_MS       = TimeUnit.HOURS.toMillis(2);
    /**
     * Rows with a TIMESTAMP older than two hours are deleted at the end of each cycle, whether or
     * not they were sent.
     */
    public static final long RETENTION_MS                = TimeUnit.HOURS.toMillis(2);

    /**
     * Created on the first handled intent, or injected by tests through setLogDataSource.
     */
    private LogDataSource logDataSource;

    public UploadLogsIntentService() {
        super("UploadLogsIntentService");
    }

    public static void startUpload(Context context) {
        context.startService(createUploadIntent(context));
    }
    public static void schedulePeriodicUpload(Context context) {
        AppLogger.debug(TAG, "Starting periodic upload...");
        AlarmScheduler.scheduleRepeatingService(context, INITIAL_DELAY_MS, false, createUploadIntent(context));
    }

    public static void cancelPeriodicUpload(Context context) {
        AppLogger.debug(TAG, "Stopping periodic upload...");
        // Uses an intent built by createUploadIntent exactly as when scheduling.
        AlarmScheduler.cancelService(context, createUploadIntent(context));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if(logDataSource == null)
                logDataSource = new LogDataSource(getContentResolver());

            if( ACTION_UPLOAD.equals(action) ) {
                // The stale check only changes the stored preference and uploadLogs does not
                // consult it, so this cycle's upload still goes ahead.
                deactivateStaleUpload();
                uploadLogs();
                deleteOldLogs();
            }
        }
    }

    @NonNull
    public static Intent createUploadIntent(Context context) {
        Intent intent = new Intent(context, UploadLogsIntentService.class);
        intent.setAction(ACTION_UPLOAD);
        return intent;
    }

    private String getThoriumId() {
        AppPreferences preferences = new AppPreferences(getApplicationContext());
        // A missing id comes back as the default value and is then rejected by isValidThoriumId.
        return preferences.getThoriumId("");
    }

    private void deleteOldLogs() {
        int nbDeleted = logDataSource.deleteLogsOlderThan(RETENTION_MS);
        AppLogger.debug(TAG, "Deleted old logs. Count: " + nbDeleted);

        // This second pass wipes the table if it still holds 10000 or more rows after age pruning.
        nbDeleted = logDataSource.deleteExcessLogs();
        AppLogger.debug(TAG, "Deleted old logs. Count: " + nbDeleted);
    }

    private void deactivateStaleUpload() {
        LogUploadPreferences preferences    = LogUploadPreferences.getInstance(this);
        long startDate                 = preferences.getUploadStartDate();
        // A non-positive start date skips the check entirely.
        if( startDate > 0 ) {
            long delta = System.currentTimeMillis() - startDate;
            if(delta >= MAX_UPLOAD_ACTIVE_MS) {
                AppLogger.debug(TAG, "Log upload activated since more than 2h. Deactivate...");
                preferences.setUploadEnabled(false);
            }
        }
    }

    private void uploadLogs() {
        // Without a network the cycle sends nothing, and the rows stay for a later cycle.
        if( !NetworkUtils.isNetworkAvailable(this)) {
            return;
        }

        // The same list object is handed to the callback, so only these rows are deleted on
        // success.
        List<LogEntry> list = logDataSource.getLogs();
        if(list.isEmpty()) {
            AppLogger.info(TAG, "No log to upload");
            return;
        }

        String id = getThoriumId();
        // The id must parse to a positive int, e.g. "42" passes, while "0", "abc" or a value
        // beyond int range fails.
        if( !isValidThoriumId(id) ) {
            AppLogger.error(TAG, "Thorium id is not valid: " + id + ". Aborting...");
            return;
        }

        try {
            ThoriumClient.sendLogs(id, list, new UploadCallback(this, list));
        } catch (MalformedURLException e) {
            // Only the stack trace is printed; no callback runs, so the rows stay in the table.
            e.printStackTrace();
        }
    }

    private boolean isValidThoriumId(String id) {
        if( id == null || id.isEmpty() )
            return false;

        try {
            return Integer.parseInt(id) > 0;
        } catch(NumberFormatException e ) {
            return false;
        }
    }

    void onLogsPushed(@NonNull List<LogEntry> sentLogs) {
        AppLogger.info(TAG, "Logs successfully pushed. Count: " + sentLogs.size());

        // Deletion goes by the ids of the sent entries, so rows inserted while the send was in
        // progress are kept.
        int count = logDataSource.deleteLogs(sentLogs);
        AppLogger.info(TAG, "Deleted: " + count);
        AppLogger.info(TAG, "Pending: " + logDataSource.getLogCount());
    }

    final void onSendFailed(List<LogEntry> logs, @Nullable BaseResponse response, Throwable t) {
        // Failures are only logged; the unsent rows are left in the table.
        if( response != null ) {
            ResponseMeta meta = response.getMeta();
            AppLogger.error(TAG, "Failure sending logs by TCP/IP!: " + meta.getCode() + " " + meta.getMessage());
        }

        if( t != null )
            AppLogger.errorWithStackTrace(TAG, "Failure sending logs by TCP/IP!", t);
    }

    @VisibleForTesting
    protected void setLogDataSource(@NonNull LogDataSource logDataSource) {
        this.logDataSource = logDataSource;
    }
}
