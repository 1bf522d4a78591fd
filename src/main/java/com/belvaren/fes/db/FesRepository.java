/*
 * Reads and writes the FES Inbox, Outbox, Status and BroadcastLogs tables through a
 * ContentResolver, using the content URIs under FesContract.AUTHORITY. Writes build ContentValues
 * from the model objects InboxFile, OutboxMessage, IridiumStatus and SentRecord, while reads go
 * through private query helpers that build one model object per cursor row with fromCursor and
 * then close the cursor. Inbox and Outbox rows are tied to broadcast logs only by Category
 * (INBOX_PATH or OUTBOX_PATH) together with Entry_ID equal to the row's _id, and getUnsentInbox
 * and removeEntriesByUuid rely on that link. The methods whose sort order ends in "LIMIT 1" return
 * a single row or null.
 */
package com.belvaren.fes.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belvaren.fes.model.IridiumStatus;
import com.belvaren.fes.model.InboxFile;
import com.belvaren.fes.model.OutboxMessage;
import com.belvaren.fes.model.SentRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Class for storing/updating/removing data in the
 * FES app database.
 */
public class FesRepository {

    /**
     * Retention in days for deleteExpiredStatus: 7 days is 604,800,000 ms before the current time.
     */
    private static final int RETENTION_DAYS_LONG = 7;
    /**
     * Retention in days for deleteStaleStatus: 5 days is 432,000,000 ms before the current time.
     */
    private static final int RETENTION_DAYS_SHORT = 5;


    /**
     * Every insert, update, query and delete in this class goes through this single resolver.
     */
    private ContentResolver contentResolver;


    /**
     * Public constructor. Expects the content resolver used for all queries.
     */
    public FesRepository(@NonNull ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
    }


    /**
     * Insert a new file record to the {@link FesContract.InboxColumns}
     * db table.
     */
    public void insertInboxRecord(InboxFile inboxFile) {
        // generate the uuid before insertion
        ContentValues values = new ContentValues();
        // A new random UUID is made on every call, so inserting the same InboxFile twice gives two
        // rows with different UUIDs.
        values.put(FesContract.InboxColumns.UUID, UUID.randomUUID().toString());
        values.put(FesContract.InboxColumns.FILE_PATH, inboxFile.getFilePath());
        // The receive date comes from the InboxFile object, unlike insertInboxFile, which stamps
        // the current time.
        values.put(FesContract.InboxColumns.DATE_RECEIVED, inboxFile.getDateReceived());
        contentResolver.insert(FesContract.InboxColumns.CONTENT_URI, values);
    }

    /**
     * Insert a new outbox record entry to be sent to nearby devices.
     */
    public void insertOutboxRecord(OutboxMessage outboxMessage) {
        ContentValues values = new ContentValues();
        values.put(FesContract.OutboxColumns.UUID, outboxMessage.getUuid());
        values.put(FesContract.OutboxColumns.CMID, outboxMessage.getCmid());
        values.put(FesContract.OutboxColumns.FILE_PATH, outboxMessage.getFilePath());
        values.put(FesContract.OutboxColumns.STATUS, outboxMessage.getStatus());
        values.put(FesContract.OutboxColumns.ERROR_MSG, outboxMessage.getErrorMsg());
        values.put(FesContract.OutboxColumns.TRANSMISSION_DATE, outboxMessage.getTransmissionDate());
        // Creation_Date is always the insert time in epoch milliseconds; the message object has no
        // say in it.
        values.put(FesContract.OutboxColumns.CREATION_DATE, System.currentTimeMillis());
        contentResolver.insert(FesContract.OutboxColumns.CONTENT_URI, values);
    }

    /**
     * Update the values for an outbox file.
     */
    public void updateOutboxStatus(OutboxMessage outboxMessage) {
        // A null message is ignored without any database call.
        if (outboxMessage == null) {
            return;
        }
        ContentValues values = new ContentValues();
        // Only the status, error message and transmission date change; UUID, CMID, file path and
        // creation date keep their stored values.
        values.put(FesContract.OutboxColumns.STATUS, outboxMessage.getStatus());
        values.put(FesContract.OutboxColumns.ERROR_MSG, outboxMessage.getErrorMsg());
        values.put(FesContract.OutboxColumns.TRANSMISSION_DATE, outboxMessage.getTransmissionDate());
        String selection = FesContract.OutboxColumns._ID + " = ?";
        // Selects exactly one row by its _id, so the message must carry the row id it was read
        // with.
        String[] selectionArgs = {Long.toString(outboxMessage.getRowId())};
        contentResolver.update(FesContract.OutboxColumns.CONTENT_URI, values, selection, selectionArgs);
    }

    public void insertStatusRecord(IridiumStatus iridiumStatus) {
        ContentValues values = new ContentValues();
        values.put(FesContract.StatusColumns.LATITUDE, iridiumStatus.getLatitude());
        values.put(FesContract.StatusColumns.LONGITUDE, iridiumStatus.getLongitude());
        // The Iridium_Status column is filled from getThoriumStatus.
        values.put(FesContract.StatusColumns.IRIDIUM_STATUS, iridiumStatus.getThoriumStatus());
        values.put(FesContract.StatusColumns.RSSI, iridiumStatus.getRssi());
        values.put(FesContract.StatusColumns.INBOUND_DATA, iridiumStatus.getInboundData());
        values.put(FesContract.StatusColumns.OUTBOUND_DATA, iridiumStatus.getOutboundData());
        // Creation_Date takes the status's own timestamp rather than the insert time, so
        // getLatestStatus and the two retention deletes both work from that timestamp.
        values.put(FesContract.StatusColumns.CREATION_DATE, iridiumStatus.getTimestamp());
        contentResolver.insert(FesContract.StatusColumns.CONTENT_URI, values);
    }

    /**
     * Insert the given file as a new record in the
     * {@link FesContract.InboxColumns} table, with a new UUID
     * and the current time as receive date.
     */
    public void insertInboxFile(@NonNull File file) {
        ContentValues values = new ContentValues();
        values.put(FesContract.InboxColumns.UUID, UUID.randomUUID().toString());
        // The absolute path is stored so later lookups do not depend on the working directory.
        values.put(FesContract.InboxColumns.FILE_PATH, file.getAbsolutePath());
        values.put(FesContract.InboxColumns.DATE_RECEIVED, System.currentTimeMillis());
        contentResolver.insert(FesContract.InboxColumns.CONTENT_URI, values);
    }

    /**
     * Update the status, error message, and transmission
     * date for a {@link FesContract.OutboxColumns} db record,
     * selecting the row with the message's UUID.
     */
    public void updateOutboxByUuid(OutboxMessage outboxMessage) {
        ContentValues values = new ContentValues();
        values.put(FesContract.OutboxColumns.STATUS, outboxMessage.getStatus());
        values.put(FesContract.OutboxColumns.ERROR_MSG, outboxMessage.getErrorMsg());
        values.put(FesContract.OutboxColumns.TRANSMISSION_DATE, outboxMessage.getTransmissionDate());
        // Every Outbox row with this UUID gets the same values, unlike updateOutboxStatus, which
        // changes only one row by _id.
        String selection = FesContract.OutboxColumns.UUID + " = ?";
        String[] selectionArgs = {outboxMessage.getUuid()};
        contentResolver.update(FesContract.OutboxColumns.CONTENT_URI, values, selection, selectionArgs);
    }

    public void deleteOutboxByUuid(String uuid) {
        String selection = FesContract.OutboxColumns.UUID + " = ?";
        String[] selectionArgs = {uuid};
        // Deletes only Outbox rows; their BroadcastLogs entries stay, whereas removeEntriesByUuid
        // clears those too.
        contentResolver.delete(FesContract.OutboxColumns.CONTENT_URI, selection, selectionArgs);
    }

    /**
     * Insert a new broadcast log entry.
     */
    public void insertBroadcastLog(SentRecord sentRecord) {
        ContentValues values = new ContentValues();
        values.put(FesContract.BroadcastLogsColumns.CATEGORY, sentRecord.getCategory());
        values.put(FesContract.BroadcastLogsColumns.TYPE, sentRecord.getType());
        values.put(FesContract.BroadcastLogsColumns.ENTRY_ID, sentRecord.getEntryId());
        values.put(FesContract.BroadcastLogsColumns.DATE_SENT, sentRecord.getDateSent());
        contentResolver.insert(FesContract.BroadcastLogsColumns.CONTENT_URI, values);
    }


    /**
     * Whether a file-received broadcast with a send date was logged
     * for the given inbox row.
     */
    private boolean hasBeenSent(long rowId) {
        // Checks only the first matching log in the order the query returns it.
        List<SentRecord> sentRecords = findBroadcastLogs(FesContract.INBOX_PATH, FesContract.BROADCAST_TYPE_FILE_RECEIVED, rowId);
        // Example: no log means false; a first log with Date_Sent 0 also means false; a first log
        // with Date_Sent 1700 means true.
        return !sentRecords.isEmpty() && sentRecords.get(0).getDateSent() > 0l;
    }



    /**
     * Get a list of the {@link FesContract.InboxColumns} db table
     * records not yet successfully sent.
     */
    @NonNull
    public List<InboxFile> getUnsentInbox() {
        // Reads every Inbox row and then makes one broadcast-log query per row, so the cost grows
        // with the size of the inbox.
        List<InboxFile> files = queryInbox(null, null, null, null);
        List<InboxFile> unsentFiles = new ArrayList<>();
        for (InboxFile inboxFile : files) {
            if (!hasBeenSent(inboxFile.getRowId())) {
                unsentFiles.add(inboxFile);
            }
        }
        return unsentFiles;
    }


    /**
     * Get the inbox files with the given uuid value.
     */

    @NonNull
    public List<InboxFile> getInboxByUuid(String uuid) {
        String selection = FesContract.InboxColumns.UUID + " = ?";
        String[] selectionArgs = { uuid };
        // Any number of rows can share one UUID, so this returns a list, which is empty when none
        // match.
        return queryInbox(null, selection, selectionArgs, null);
    }


    /**
     * Get the outbox files with the given uuid value.
     */
    @NonNull
    public List<OutboxMessage> getOutboxesByUuid(String uuid) {
        String selection = FesContract.OutboxColumns.UUID + " = ?";
        String[] selectionArgs = { uuid };
        return queryOutbox(null, selection, selectionArgs, null);
    }

    /**
     * Get a particular outbox file by its file path.
     */
    @Nullable
    public OutboxMessage getOutboxByFilePath(String path) {
        String selection = FesContract.OutboxColumns.FILE_PATH + " = ?";
        String[] selectionArgs = { path };
        // With no sort order, the row returned when several share a path is whichever the database
        // yields first.
        List<OutboxMessage> messages = queryOutbox(null, selection, selectionArgs, null);
        return !messages.isEmpty() ? messages.get(0) : null;
    }

    /**
     * Get the latest outbox file with the given CMID value.
     */
    @Nullable
    public OutboxMessage getOutboxByCmid(long cmid) {
        String selection = FesContract.OutboxColumns.CMID + " = ?";
        String[] selectionArgs = { Long.toString(cmid) };
        // The LIMIT is added through the sort order string, so only the row with the highest _id
        // comes back, the most recently inserted; example: CMID 42 on rows 3 and 8 returns row 8.
        String sortOrder = FesContract.OutboxColumns._ID + " DESC LIMIT 1";
        List<OutboxMessage> messages = queryOutbox(null, selection, selectionArgs, sortOrder);
        return !messages.isEmpty() ? messages.get(0) : null;
    }

    @Nullable
    public IridiumStatus getLatestStatus() {
        // Newest by the stored timestamp, not by insert order, so a late-inserted row with an
        // older timestamp is not picked.
        String sortOrder = FesContract.StatusColumns.CREATION_DATE + " DESC LIMIT 1";
        List<IridiumStatus> statuses = queryStatus(null, null, null, sortOrder);
        return !statuses.isEmpty() ? statuses.get(0) : null;
    }


    /**
     * Get the latest outbox file with the given uuid value.
     */
    @Nullable
    public OutboxMessage getLatestOutboxByUuid(String uuid) {
        String selection = FesContract.OutboxColumns.UUID + " = ?";
        String[] selectionArgs = { uuid };
        // Same highest-_id trick as getOutboxByCmid, applied to the UUID.
        String sortOrder = FesContract.OutboxColumns._ID + " DESC LIMIT 1";
        List<OutboxMessage> messages = queryOutbox(null, selection, selectionArgs, sortOrder);
        return !messages.isEmpty() ? messages.get(0) : null;
    }


    /**
     * Get outbox messages whose status is 0 or 3.
     */
    @NonNull
    public List<OutboxMessage> getPendingOutboxes() {
        String selection = FesContract.OutboxColumns.STATUS + " IN (?, ?)";
        // The two status codes are bound as the strings "0" and "3".
        String[] selectionArgs = { Integer.toString(0),
                Integer.toString(3) };
        return queryOutbox(null, selection, selectionArgs, null);
    }

    /**
     * Get the latest inbox file with the given uuid value.
     */
    @Nullable
    public InboxFile getLatestInboxByUuid(String uuid) {
        String selection = FesContract.InboxColumns.UUID + " = ?";
        String[] selectionArgs = { uuid };
        String sortOrder = FesContract.InboxColumns._ID + " DESC LIMIT 1";
        List<InboxFile> messages = queryInbox(null, selection, selectionArgs, sortOrder);
        return !messages.isEmpty() ? messages.get(0) : null;
    }



    /**
     * Get broadcast logs given their category, entry_id and broadcast_type values.
     * This is useful when looking for error states and successful results
     * for a given {@link com.belvaren.fes.db.FesContract.InboxColumns} or
     * {@link com.belvaren.fes.db.FesContract.OutboxColumns} db table record's
     * _id.
     */
    public List<SentRecord> findBroadcastLogs(String category, int type, long entryId) {
        // The order of the placeholders is category, entry id, type, which differs from the
        // parameter order, so selectionArgs lists entryId before type.
        String selection = FesContract.BroadcastLogsColumns.CATEGORY + " = ?" +
                " AND " +
                FesContract.BroadcastLogsColumns.ENTRY_ID + " = ?" +
                " AND " +
                FesContract.BroadcastLogsColumns.TYPE + " = ?";
        String[] selectionArgs = { category, Long.toString(entryId), Integer.toString(type) };
        return queryBroadcastLogs(null, selection, selectionArgs, null);
    }


    public int deleteExpiredStatus() {
        // Example: at time T, rows with Creation_Date up to T − 604,800,000 ms are deleted; the
        // count is whatever the resolver's delete reports.
        long expiredDate = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(RETENTION_DAYS_LONG);
        String selection = FesContract.StatusColumns.CREATION_DATE + " <= ?";
        String[] selectionArgs = { Long.toString(expiredDate) };
        return contentResolver.delete(FesContract.StatusColumns.CONTENT_URI, selection, selectionArgs);
    }


    /**
     * Returns the number of rows deleted.
     */
    public int deleteStaleStatus() {
        // delete status records that are older than the retention days
        long expiredDate = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(RETENTION_DAYS_SHORT);
        // The cutoff is inclusive, so a record stamped exactly five days ago is removed too.
        String selection = FesContract.StatusColumns.CREATION_DATE + " <= ?";
        String[] selectionArgs = { Long.toString(expiredDate) };
        int rowsDeleted = contentResolver.delete(FesContract.StatusColumns.CONTENT_URI, selection, selectionArgs);
        return rowsDeleted;
    }


    /**
     * Both lists are read before any row is deleted, so the deletes cannot change which rows are
     * visited.
     */
    public void removeEntriesByUuid(String uuid) {
        List<InboxFile> inboxFiles = getInboxByUuid(uuid);
        List<OutboxMessage> outboxMessages = getOutboxesByUuid(uuid);
        for (InboxFile inboxFile : inboxFiles) {
            // BroadcastLogs has no UUID column, so its entries are found by category and row id
            // and deleted before the Inbox row that owns that id.
            deleteBroadcastLog(FesContract.INBOX_PATH, inboxFile.getRowId());
            deleteInboxById(inboxFile.getRowId());
        }
        for (OutboxMessage outboxMessage : outboxMessages) {
            // Each delete is a separate resolver call with no grouping, so a failure part way
            // through leaves the rows already removed deleted.
            deleteBroadcastLog(FesContract.OUTBOX_PATH, outboxMessage.getRowId());
            deleteOutboxById(outboxMessage.getRowId());
        }
    }


    @NonNull
    private List<InboxFile> queryInbox(@Nullable String[] projection, @Nullable String selection,
                              @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        Cursor cursor = null;
        ArrayList<InboxFile> inboxFiles = new ArrayList<>();
        try {
            // The try/finally closes the cursor even if fromCursor throws during the loop.
            cursor = contentResolver.query(FesContract.InboxColumns.CONTENT_URI, projection, selection,
                    selectionArgs, sortOrder);
            // A null cursor, for example from a URI the provider does not match, yields an empty
            // list rather than null.
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    inboxFiles.add(InboxFile.fromCursor(cursor));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return inboxFiles;
    }

    @NonNull
    private List<OutboxMessage> queryOutbox(@Nullable String[] projection, @Nullable String selection,
                               @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        Cursor cursor = null;
        ArrayList<OutboxMessage> outboxMessages = new ArrayList<>();
        try {
            // Uses the same cursor handling as queryInbox, turning each Outbox row into an
            // OutboxMessage.
            cursor = contentResolver.query(FesContract.OutboxColumns.CONTENT_URI, projection, selection,
                    selectionArgs, sortOrder);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    outboxMessages.add(OutboxMessage.fromCursor(cursor));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return outboxMessages;
    }


    @NonNull
    private List<IridiumStatus> queryStatus(@Nullable String[] projection, @Nullable String selection,
                                            @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        Cursor cursor = null;
        ArrayList<IridiumStatus> statuses = new ArrayList<>();
        try {
            // Uses the same cursor handling, turning each Status row into an IridiumStatus.
            cursor = contentResolver.query(FesContract.StatusColumns.CONTENT_URI, projection, selection,
                    selectionArgs, sortOrder);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    statuses.add(IridiumStatus.fromCursor(cursor));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return statuses;
    }


    /**
     * Removes at most one Inbox row, by its _id.
     */
    private void deleteInboxById(long rowId) {
        String selection = FesContract.InboxColumns._ID + " = ?";
        String[] selectionArgs = {Long.toString(rowId)};
        contentResolver.delete(FesContract.InboxColumns.CONTENT_URI, selection, selectionArgs);
    }

    /**
     * Removes at most one Outbox row, by its _id.
     */
    private void deleteOutboxById(long rowId) {
        String selection = FesContract.OutboxColumns._ID + " = ?";
        String[] selectionArgs = {Long.toString(rowId)};
        contentResolver.delete(FesContract.OutboxColumns.CONTENT_URI, selection, selectionArgs);
    }

    private void deleteBroadcastLog(String category, long rowId) {
        // No Type condition is used, so every log type for that entry is deleted, whether scan,
        // status, file-received or error.
        String selection = FesContract.BroadcastLogsColumns.CATEGORY + " = ?"
                + " AND "
                + FesContract.BroadcastLogsColumns.ENTRY_ID + " = ?";
        String[] selectionArgs = {category, Long.toString(rowId)};
        contentResolver.delete(FesContract.BroadcastLogsColumns.CONTENT_URI, selection, selectionArgs);
    }

    @NonNull
    private List<SentRecord> queryBroadcastLogs(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<SentRecord> logs = new ArrayList<>();
        // Here the query runs before the try block, so an exception thrown by query itself leaves
        // no cursor to close.
        Cursor cursor = contentResolver.query(FesContract.BroadcastLogsColumns.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Each row becomes a SentRecord in cursor order; with no sort order that order
                    // is up to the database, and hasBeenSent reads the first one.
                    logs.add(SentRecord.fromCursor(cursor));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return logs;
    }


}
