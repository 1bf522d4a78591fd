/*
 * Wraps ContentResolver calls on LogTable.CONTENT_URI to store, read, count and prune log rows as
 * LogEntry objects. getLogs pages through the table in timestamp order, using getLogCount as its
 * target. deleteLogs builds an _id IN (...) selection from entries read earlier. The remaining
 * deletes prune all rows, rows by age, or the whole table once a size threshold is reached.
 */
package com.belvaren.logs.upload;

import android.content.ContentResolver;
import android.database.Cursor;

import androidx.annotation.NonNull;

import com.belvaren.log.AppLogger;
import com.belvaren.logs.upload.model.LogEntry;

import java.util.ArrayList;
import java.util.List;

public class LogDataSource {

    private static final String TAG = "LogDataSource";

    private ContentResolver contentResolver;

    public LogDataSource(@NonNull ContentResolver resolver) {
        this.contentResolver = resolver;
    }

    public void insertLog(@NonNull LogEntry entry) {
        contentResolver.insert(LogContract.LogTable.CONTENT_URI, entry.toContentValues());
    }

    @NonNull
    public List<LogEntry> getLogs() {
        List<LogEntry> list = new ArrayList<>();
        // The total is taken once before paging; the list size reaching it ends the loop.
        final int count = getLogCount();

        AppLogger.debug(TAG, "Found " + count + " logs in db");
        int offset = 0;
        // Logs are read in pages of 1000 rows
        while( offset != count ) {
            Cursor cursor = null;
            try {
                AppLogger.debug(TAG, "Logs from index: " + offset);
                // LIMIT and OFFSET ride in the sort-order argument, which the provider passes
                // straight to SQLiteDatabase.query. For example, offset 2000 reads rows 2001 to
                // 3000 by ascending timestamp.
                cursor = contentResolver.query(LogContract.LogTable.CONTENT_URI, null, null, null, LogContract.LogTable.COLUMN_TIMESTAMP+" ASC LIMIT 1000 OFFSET "+offset);
                // A null cursor or an empty page ends paging with whatever has been collected.
                if( cursor == null || !cursor.moveToFirst() )
                    break;

                try {
                    do {
                        list.add(LogEntry.fromCursor(cursor));
                    } while( cursor.moveToNext() );
                } catch(IllegalStateException e) {
                    // Entries read before the IllegalStateException are kept and returned. The
                    // table is wiped only when nothing at all could be read although the count was
                    // nonzero.
                    AppLogger.errorWithStackTrace(TAG, "Cursor full. Return what we have: " + list.size() + " logs", e);
                    if(list.isEmpty() && count != 0) {
                        AppLogger.warning(TAG, "Clearing db...");
                        deleteAllLogs();
                    }
                    break;
                }


                // Example: with 2500 rows, pages are read at offsets 0, 1000 and 2000; the third
                // page brings the list to 2500 and ends the loop.
                if(list.size() >= count) {
                    AppLogger.debug(TAG, "Recovered all logs: " + count);
                    break;
                } else {
                    AppLogger.debug(TAG, "Too many logs. Split query. Missing logs: " + (count - list.size()));
                    offset+=1000;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return list;
    }

    public int getLogCount() {
        Cursor cursor = null;
        try {
            // Only _id is projected because just the row count is used. An empty table or a null
            // cursor yields -1 rather than 0.
            cursor = contentResolver.query(LogContract.LogTable.CONTENT_URI, new String[]{LogContract.LogTable._ID}, null, null, null);
            if( cursor == null || !cursor.moveToFirst() ) {
                return -1;
            } else {
                return cursor.getCount();
            }
        } finally {
            if( cursor != null )
                cursor.close();
        }
    }

    public int deleteExcessLogs() {
        final int nbLogs = getLogCount();
        AppLogger.debug(TAG, "Nb logs: " + nbLogs);
        // Reaching 10000 rows deletes the whole table, not only the rows above the limit. Any
        // smaller count, including -1, deletes nothing and returns 0.
        return nbLogs >= 10000 ? deleteAllLogs() : 0;
    }

    public int deleteLogs(List<LogEntry> logs) {
        if( logs == null || logs.isEmpty() )
            return 0;

        AppLogger.debug(TAG, "deleteLogs: " + logs.size());
        StringBuilder where = new StringBuilder();
        boolean begin = true;
        for(LogEntry entry : logs ) {
            // Entries with non-positive ids are skipped, and the rest are joined with commas, e.g.
            // ids 3, 0 and 7 give "3,7".
            if( entry.getId() > 0 ) {
                if( begin ) {
                    begin = false;
                } else
                    where.append(",");

                where.append(entry.getId());
            }
        }

        // If no entry had a positive id, nothing is deleted and 0 is returned.
        if( where.length() == 0 )
            return 0;

        where = new StringBuilder(LogContract.LogTable._ID + " IN (" + where.toString() + ")");
        // The selection looks like _id IN (3,7); the ids are plain numbers, so no selection args
        // are passed.
        return contentResolver.delete(LogContract.LogTable.CONTENT_URI, where.toString(), null);
    }

    public int deleteAllLogs() {
        return contentResolver.delete(LogContract.LogTable.CONTENT_URI, null, null);
    }

    public int deleteLogsOlderThan(long retentionMs) {
        final long timestamp = System.currentTimeMillis() - retentionMs;
        // Rows whose TIMESTAMP is below now minus retentionMs are removed; the cutoff is bound as
        // a string argument.
        return contentResolver.delete(LogContract.LogTable.CONTENT_URI, LogContract.LogTable.COLUMN_TIMESTAMP+" < ?", new String[] {String.valueOf(timestamp)});
    }
}
