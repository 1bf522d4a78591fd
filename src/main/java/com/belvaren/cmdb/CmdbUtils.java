/*
 * Wraps the app's content-provider tables in static helpers that build ContentValues or selection
 * clauses and pass them to the ContentResolver. The tables cover requests, received tasks, alerts,
 * emails, forms, files, weather data, transfers, stored packets, registrations and beacon events.
 * Requests move through a numeric STATUS column: addRequest inserts them at 0 with a START_DATE,
 * and the mark and cancel helpers later overwrite STATUS and usually END_DATE. A request's TYPE
 * can carry the 0x10000 flag, which addTypeFlag sets and clearTypeFlag and processByType strip,
 * and its REF_ID names the row in another table that processByType deletes. Insert helpers that
 * return a long parse the new row id from the returned uri, or return -1; query helpers hand back
 * an open Cursor that the caller must close.
 */
package com.belvaren.cmdb;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belvaren.fa.event.FaEvent;
import com.belvaren.cmdb.MarlinContract.Alert;
import com.belvaren.cmdb.MarlinContract.Email;
import com.belvaren.cmdb.MarlinContract.FileEntry;
import com.belvaren.cmdb.MarlinContract.Form2;
import com.belvaren.cmdb.MarlinContract.MarlinWeatherReport;
import com.belvaren.cmdb.MarlinContract.Orphans;
import com.belvaren.cmdb.MarlinContract.Received;
import com.belvaren.cmdb.MarlinContract.Registration;
import com.belvaren.cmdb.MarlinContract.Request;
import com.belvaren.cmdb.MarlinContract.ThailandEvent;
import com.belvaren.cmdb.MarlinContract.Transfer;
import com.belvaren.cmdb.MarlinContract.WeatherAlert;
import com.belvaren.cmdb.MarlinContract.WeatherReport;
import com.belvaren.cmdb.MarlinContract.WeatherRequest;
import com.belvaren.cmdb.MarlinContract.ZoneList;
import com.belvaren.filedb.CmFile;
import com.belvaren.message.DataMessage;
import com.belvaren.model.StatusRecord;
import com.belvaren.alert.db.AlertDb;
import com.belvaren.alert.db.SubmissionDao;
import com.belvaren.contact.model.VesselLocation;
import com.belvaren.log.AppLogger;
import com.belvaren.marlinweather.model.ForecastPoint;
import com.belvaren.util.DialogUtils;
import com.belvaren_marlin.R;

import app.iridium.model.NetworkType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Holds only static helpers; the private constructor keeps the class from being instantiated, so
 * every call goes through the class name and no instance state exists.
 */
public class CmdbUtils {

    private static final String TAG = "CmdbUtils";

    private CmdbUtils() { }

    /**
     * Selects requests with the given REF_ID whose STATUS is 3, the same status markSentWithRef
     * writes together with a REF_ID. No sort order is given, so rows come back in provider order,
     * and the caller owns and closes the cursor.
     */
    public static Cursor querySentByRef(Context context, long refId) {
        return context.getContentResolver().query(
                Request.CONTENT_URI,
                null,
                "REF_ID = ? AND STATUS = ?",
                new String[]{
                        String.valueOf(refId),
                        String.valueOf(3)
                }, null
        );
    }

    /**
     * Reads one weather report row through its id uri; the id is part of the uri, so no selection
     * or arguments are passed. The cursor is empty when no row has that id.
     */
    public static Cursor getWeatherMessage(Context context, long messageId) {
        return context.getContentResolver().query(
                WeatherReport.withId(messageId),
                null,
                null,
                null,
                null
        );
    }

    /**
     * Returns every weather report row whose REQUEST_ID equals the argument, which are the rows
     * addWeatherMessage inserts for that request. No sort order is given, so with several reports
     * per request their order depends on the provider.
     */
    public static Cursor getWeatherMessagesByRequest(Context context, long requestId) {
        return context.getContentResolver().query(
                WeatherReport.CONTENT_URI,
                null,
                "REQUEST_ID = ?",
                new String[]{String.valueOf(requestId)},
                null
        );
    }

    /**
     * Reads one weather request row by its id uri; the caller closes the cursor, which is empty
     * when the id is unknown.
     */
    public static Cursor getWeatherRequest(Context context, long messageId) {
        return context.getContentResolver().query(
                WeatherRequest.withId(messageId),
                null,
                null,
                null,
                null
        );
    }

    /**
     * Reads one zone list row by its id uri, the id addZoneList returned when the row was
     * inserted.
     */
    public static Cursor getZoneList(Context context, long messageId) {
        return context.getContentResolver().query(
                ZoneList.withId(messageId),
                null,
                null,
                null,
                null
        );
    }

    /**
     * Sets the Received task status to 'completed' and
     * marks the end date
     *
     * @param context     context used to obtain ContentResolver
     * @param receivedRef task id given from
     *                    {@link #addTask(Context, int, long)}
     */
    public static int markCompleted(Context context, long receivedRef) {

        ContentValues cv = new ContentValues();
        cv.put("STATUS", 1);
        // The end time is wall-clock milliseconds, the same clock addTask uses for DATE on the
        // same Received row, so the two values can be subtracted to get the task's duration.
        cv.put("END_DATE", System.currentTimeMillis());

        Uri uri = Received.withId(receivedRef);
        // Returns the number of Received rows updated; 0 means no row has that id and nothing
        // changed.
        return context.getContentResolver().update(uri, cv, null, null);
    }

    /**
     * Sets the request status to 'cancelled' and
     * marks the end date
     *
     * @param context         context used to obtain ContentResolver
     * @param requestResultId requestId given from
     *                        {@link #addRequest(Context, long, int, long)}
     */
    public static int markCancelled(Context context, long requestResultId) {
        ContentValues cv = new ContentValues();
        cv.put("STATUS", 4);
        cv.put("END_DATE", System.currentTimeMillis());

        // Only the one request addressed by the id uri changes; markCancelledByClient and
        // cancelByRefId write the same STATUS 4 and END_DATE to several rows at once.
        Uri uri = Request.withId(requestResultId);
        return context.getContentResolver().update(uri, cv, null, null);
    }

    /**
     * Cancel all requests for the specified client id.
     *
     * @param context         context used to obtain ContentResolver
     * @param requestClientId client id of the request to cancel
     */
    public static int markCancelledByClient(Context context, long requestClientId) {
        // Every request row with this CLIENT_ID is cancelled whatever its present STATUS, so rows
        // already at 1, 2, 3 or 5 are also set to 4 and get a new END_DATE. The return value
        // counts all rows changed.
        ContentValues cv = new ContentValues();
        cv.put("STATUS", 4);
        cv.put("END_DATE", System.currentTimeMillis());

        return context.getContentResolver().update(
                Request.CONTENT_URI,
                cv,
                "CLIENT_ID = ?",
                new String[]{String.valueOf(requestClientId)}
        );
    }

    /**
     * Writes the same STATUS 1 and END_DATE pair as markCompleted, but to the Request table, after
     * logging the id at debug level. Returns the number of request rows updated.
     */
    public static int markCompletedLogged(Context context, long requestId) {
        AppLogger.debug(TAG, "Mark request " + requestId + " as completed");
        ContentValues cv = new ContentValues();
        cv.put("STATUS", 1);
        cv.put("END_DATE", System.currentTimeMillis());

        Uri uri = Request.withId(requestId);
        return context.getContentResolver().update(uri, cv, null, null);
    }

    /**
     * Sets a request's status back to pending
     *
     * @param context   context used to obtain ContentResolver
     * @param requestId requestId given from
     *                  {@link #addRequest(Context, long, int)}
     */
    public static int markPending(Context context, long requestId) {
        // Only STATUS is set back to 0; START_DATE, END_DATE and MESSAGE keep whatever values they
        // had, so a request returned to pending still carries an end time if one was written
        // earlier.
        ContentValues cv = new ContentValues();
        cv.put("STATUS", 0);
        Uri uri = Request.withId(requestId);
        return context.getContentResolver().update(uri, cv, null, null);
    }

    /**
     * Sets a request's status to Failed
     *
     * @param context   context used to obtain ContentResolver
     * @param requestId requestId given from
     *                  {@link #addRequest(Context, long, int)}
     */
    public static int markFailed(Context context, long requestId) {
        // Unlike markFailedWithMessage, this writes no END_DATE or MESSAGE.
        ContentValues cv = new ContentValues();
        // Writes 5, while markFailedWithMessage writes 2; a query that filters on one of these
        // STATUS values does not see rows carrying the other.
        cv.put("STATUS", 5);
        Uri uri = Request.withId(requestId);
        return context.getContentResolver().update(uri, cv, null, null);
    }

    /**
     * Returns true as soon as any set_pdr_rate event for the client converts to an event with
     * status 1. Rows whose event has no type come back from cursorToBeaconEvent as null and are
     * skipped by the null check.
     */
    public static boolean isSetPdrRateEnabled(Context context, long clientId) {
        Cursor c = context.getContentResolver().query(
                ThailandEvent.CONTENT_URI,
                null,
                "BEACON_CMD_TYPE = ? AND CLIENT_ID = ? ",
                new String[]{
                        "set_pdr_rate",
                        Long.toString(clientId)
                },
                "STATUS ASC"
        );

        // Stays null when the query returns no rows or a null cursor, and the check after the loop
        // then falls through to false.
        List<FaEvent> events = null;
        if (c != null) {
            try {
                // moveToFirst followed by the isAfterLast walk visits each row once; the list is
                // sized from getCount so it holds all rows without regrowing.
                if (c.moveToFirst()) {
                    events = new ArrayList<FaEvent>(c.getCount());

                    while (!c.isAfterLast()) {
                        events.add(cursorToBeaconEvent(c));
                        c.moveToNext();
                    }
                }

            } finally {
                // The finally block closes the cursor even when converting a row throws, so the
                // cursor never outlives the method.
                c.close();
            }
        }

        // Because the loop returns at the first status-1 event, statuses 0, 1 and 2 give true no
        // matter where the 1 falls in the STATUS ASC order.
        if (events != null && events.size() > 0) {
            for (FaEvent faEvent : events) {
                if (faEvent != null && faEvent.getStatus() == 1) {
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * Unlike isSetPdrRateEnabled, only the first get_pdr_rate row in STATUS DESC order is
     * examined, so the highest status decides: rows with statuses 0 and 1 give true, but rows with
     * 1 and 2 give false because the row with 2 is read first.
     */
    public static boolean isPdrRateEnabled(Context context, long clientId) {
        boolean enabled = false;
        FaEvent event = null;
        Cursor c = context.getContentResolver().query(
                ThailandEvent.CONTENT_URI,
                null,
                "BEACON_CMD_TYPE = ? AND CLIENT_ID = ?",
                new String[]{
                        "get_pdr_rate",
                        Long.toString(clientId)
                },
                "STATUS DESC"
        );

        // With no matching rows, event stays null and the method returns false; a first row with
        // no event type also converts to null and gives false.
        if (c != null && c.moveToFirst()) {
            event = cursorToBeaconEvent(c);
        }
        c.close();

        if (event != null) {
            if (event.getStatus() == 1) {
                enabled = true;
            }
        }

        return enabled;
    }

    /**
     * Same query and same row choice as isPdrRateEnabled, but returns the converted event itself
     * so the caller can read its status and row id. Returns null when no row matches or the first
     * row has no event type.
     */
    public static FaEvent getPdrRateEvent(Context context, long clientId) {
        FaEvent event = null;
        Cursor c = context.getContentResolver().query(
                ThailandEvent.CONTENT_URI,
                null,
                "BEACON_CMD_TYPE = ? AND CLIENT_ID = ?",
                new String[]{
                        "get_pdr_rate",
                        Long.toString(clientId)
                },
                "STATUS DESC"
        );

        if (c != null && c.moveToFirst()) {
            event = cursorToBeaconEvent(c);
        }
        c.close();
        return event;
    }

    /**
     * Reads one beacon event by row id; the result is null when the row is absent or when its
     * event type is missing, since cursorToBeaconEvent drops typeless events.
     */
    public static FaEvent getBeaconEvent(Context context, long id) {
        FaEvent event = null;
        Cursor c = context.getContentResolver().query(
                ThailandEvent.withId(id),
                null,
                null,
                null,
                null
        );
        if (c.moveToFirst()) {
            event = cursorToBeaconEvent(c);
        }
        c.close();

        return event;
    }

    /**
     * Deletes a Received task
     *
     * @param context      context used to obtain ContentResolver
     * @param txTaskResult task id given from
     *                     {@link #addTask(Context, int, long)}
     */
    public static int deleteTask(Context context, long txTaskResult) {
        // Deletes one Received row by id uri and returns the number of rows removed, which is 0
        // when the id is unknown.
        Uri uri = Received.withId(txTaskResult);
        return context.getContentResolver().delete(uri, null, null);
    }

    /**
     * Deletes a request and then the row it refers to. REF_ID and TYPE are read before the delete
     * because processByType needs both values to pick the target table and row, and the request
     * row no longer exists afterwards.
     */
    public static int deleteAndProcessRequest(Context context, long requestId) {
        Uri uri = Request.withId(requestId);
        // The projection fixes the column order, so index 0 is REF_ID and index 1 is TYPE in the
        // reads below.
        Cursor c = context.getContentResolver().query(uri, new String[]{
                "REF_ID",
                "TYPE"
        }, null, null, null);

        int deleted;
        try {
            if (c != null && c.moveToFirst()) {
                // The returned count covers only the request rows deleted; the referenced row that
                // processByType removes is not counted.
                deleted = context.getContentResolver().delete(uri, null, null);

                int type = c.getInt(1);
                long refId = c.getLong(0);
                c.close();

                // processByType strips the 0x10000 flag, so a flagged request such as type 65542
                // deletes the same form row a plain type 6 request would.
                processByType(context, type, refId);

            } else {
                // When no request row exists nothing is deleted and 0 is returned; the finally
                // block still closes the cursor.
                return 0;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return deleted;
    }

    /**
     * Deletes only the request row itself; unlike deleteAndProcessRequest it leaves the row named
     * by REF_ID in place.
     */
    public static int deleteRequest(Context context, long requestId) {
        return context.getContentResolver().delete(Request.withId(requestId), null, null);
    }

    /**
     * STATUS 0 is the value addRequest and markPending write; rows of one exact TYPE come back
     * oldest id first. This selects the same rows as getPendingByType, with the status written
     * into the clause instead of bound as an argument.
     */
    public static Cursor getPendingRequests(Context context, int type) {
        return context.getContentResolver().query(
                Request.CONTENT_URI,
                null,
                "STATUS = 0 AND TYPE = ?",
                new String[]{String.valueOf(type)},
                "_ID ASC"
        );
    }

    /**
     * Copies each non-null column of the cursor's current row into a StatusRecord: CLIENT_ID goes
     * to setKind, TYPE to setNewCount, STATUS to setOffset, START_DATE to setTimestamp, END_DATE
     * to setDuration, REF_ID to setPriority and MESSAGE to setLabel. Columns that are absent or
     * null leave the record's defaults, and a null cursor gives an empty record. The caller
     * positions the cursor first, as getRequestRecordByClient does with moveToFirst.
     */
    private static StatusRecord readRecord(Cursor cursor) {
        StatusRecord record = new StatusRecord();
        if (cursor != null) {
            int colId = cursor.getColumnIndex("CLIENT_ID");
            if (DialogUtils.isNotNullColumn(cursor, colId)) {
                record.setKind(cursor.getInt(colId));
            }
            colId = cursor.getColumnIndex("TYPE");
            if (DialogUtils.isNotNullColumn(cursor, colId)) {
                record.setNewCount(cursor.getInt(colId));
            }
            colId = cursor.getColumnIndex("STATUS");
            if (DialogUtils.isNotNullColumn(cursor, colId)) {
                record.setOffset(cursor.getInt(colId));
            }
            colId = cursor.getColumnIndex("START_DATE");
            if (DialogUtils.isNotNullColumn(cursor, colId)) {
                record.setTimestamp(cursor.getLong(colId));
            }
            colId = cursor.getColumnIndex("END_DATE");
            if (DialogUtils.isNotNullColumn(cursor, colId)) {
                record.setDuration(cursor.getLong(colId));
            }
            colId = cursor.getColumnIndex("REF_ID");
            if (DialogUtils.isNotNullColumn(cursor, colId)) {
                record.setPriority(cursor.getInt(colId));
            }
            colId = cursor.getColumnIndex("MESSAGE");
            if (DialogUtils.isNotNullColumn(cursor, colId)) {
                record.setLabel(cursor.getString(colId));
            }
        }
        return record;
    }

    /**
     * Replaces TYPE with the argument OR 0x10000, so the caller passes the request's base type:
     * flag 18 stores 65554 and flag 6 stores 65542. The stored value comes only from the argument,
     * not from the TYPE the row already holds.
     */
    public static int addTypeFlag(Context context, long requestId, int flag) {
        ContentValues cv = new ContentValues();

        cv.put("TYPE", flag | 0x10000);

        return context.getContentResolver().update(
                Request.withId(requestId), cv, null, null
        );
    }

    /**
     * @param context  context used to obtain ContentResolver
     * @param taskType task type to select
     * @return Cursor over the matching tasks
     */
    public static Cursor getTasksByType(Context context, int taskType) {
        // Received rows of one TYPE, oldest id first; unlike getPendingTasks, STATUS is not
        // filtered, so completed tasks are included.
        return context.getContentResolver().query(
                Received.CONTENT_URI,
                null,
                "TYPE = ?",
                new String[]{String.valueOf(taskType)},
                "_ID ASC"
        );
    }

    /**
     * Pending requests of one exact TYPE, oldest id first; a flagged request only matches when the
     * caller passes the type with its 0x10000 bit, e.g. 65554 rather than 18.
     */
    public static Cursor getPendingByType(Context context, int requestType) {
        return context.getContentResolver().query(
                Request.CONTENT_URI,
                null,
                "TYPE = ? AND STATUS = ?",
                new String[]{
                        String.valueOf(requestType),
                        String.valueOf(0)
                },
                "_ID ASC"
        );
    }

    /**
     * Deletes one Registration row by id; processByType calls this for request types 1 and 16.
     */
    public static int deleteEntry(Context context, long regid) {
        Uri uri = Registration.withId(regid);
        return context.getContentResolver().delete(uri, null, null);
    }

    /**
     * Deletes a request
     *
     * @param context      context used to obtain ContentResolver
     * @param requestResId requestId given from
     *                     {@link #addRequest(Context, long, int, long)}
     */
    public static void deleteRequestRow(Context context, long requestResId) {
        // Deletes through a _ID selection on the table uri instead of an id uri and discards the
        // row count, so the caller cannot tell whether a row existed.
        context.getContentResolver().delete(
                Request.CONTENT_URI,
                "_ID = ?",
                new String[]{String.valueOf(requestResId)}
        );
    }

    /**
     * Received rows still at STATUS 0, oldest id first; markCompleted moves a row out of this set
     * by writing STATUS 1.
     */
    public static Cursor getPendingTasks(Context context) {
        return context.getContentResolver().query(
                Received.CONTENT_URI,
                null,
                "STATUS = 0",
                null,
                "_ID ASC"
        );
    }

    /**
     * Counts the same rows getPendingTasks returns. getCount is read only after moveToFirst
     * succeeds, so an empty result or a null cursor gives 0.
     */
    public static int countPendingTasks(Context context) {
        int count = 0;
        final Cursor c = context.getContentResolver().query(
                Received.CONTENT_URI,
                null,
                "STATUS = 0",
                null,
                "_ID ASC"
        );
        if (c != null) {
            if (c.moveToFirst()) {
                count = c.getCount();
            }
            c.close();
        }
        return count;
    }

    /**
     * Both halves require STATUS 0 and sort by _ID, and their TYPE conditions exclude each other,
     * so each pending request appears exactly once: all type-18 requests, flagged or not, come
     * before every other pending request. Closing the MergeCursor closes both underlying cursors.
     */
    public static Cursor getPendingSplit(final Context context) {
        // 65554 is type 18 with the 0x10000 flag set
        return new MergeCursor(new Cursor[]{
                context.getContentResolver().query(
                        Request.CONTENT_URI,
                        null,
                        "STATUS = 0 AND (TYPE = 18 OR TYPE = 65554)",
                        null,
                        "_ID ASC"
                ),
                context.getContentResolver().query(
                        Request.CONTENT_URI,
                        null,
                        "STATUS = 0 AND (TYPE != 18 AND TYPE != 65554)",
                        null,
                        "_ID ASC"
                )
        });
    }

    /**
     * Every Received row regardless of type or status, oldest id first; the caller closes the
     * cursor.
     */
    public static Cursor getAllTasks(Context context) {
        return context.getContentResolver().query(
                Received.CONTENT_URI,
                null,
                null,
                null,
                "_ID ASC"
        );
    }

    /**
     * Every registration row in provider order; no selection or sort is applied.
     */
    public static Cursor getAllEntries(Context context) {
        return context.getContentResolver().query(Registration.CONTENT_URI, null, null, null, null);
    }

    /**
     * Every request row of any status and type, oldest id first.
     */
    public static Cursor getAllRequests(Context context) {
        return context.getContentResolver().query(Request.CONTENT_URI, null, null, null,
                "_ID ASC");
    }

    /**
     * LIMIT 1 is appended to the sort order string, so it limits the result to the oldest pending
     * request only when the provider places that string at the end of its SQL unchanged.
     */
    public static Cursor getNextPendingRequest(Context context) {
        return context.getContentResolver().query(
                Request.CONTENT_URI,
                null,
                "STATUS = 0",
                null,
                "_ID ASC LIMIT 1"
        );
    }

    /**
     * Walks pending type-65554 requests oldest first, opens the alert named by each request's
     * REF_ID, and stops at the first alert whose MESSAGE_TYPE is 0. The result is that alert
     * cursor, positioned on its first row, not a request cursor, and the caller must close it.
     */
    public static Cursor getNextWeatherRequest(Context context) {
        Cursor cursor = null;

        // 65554 is type 18 with the 0x10000 flag set
        final Cursor result = context.getContentResolver().query(
                Request.CONTENT_URI,
                null,
                "STATUS = 0 AND TYPE = 65554",
                null,
                "_ID ASC"
        );

        try {
            if (result != null) {
                // stop at the first request whose alert has message type 0
                while (result.moveToNext()) {
                    // Each pass closes the alert cursor from the previous request before opening
                    // the next one, so at most one alert cursor is open when the loop ends.
                    if (cursor != null) {
                        cursor.close();
                    }
                    // The REF_ID of a type-65554 request is used directly as an Alert row id.
                    cursor = getAlert(context, result.getLong(result.getColumnIndex("REF_ID")));

                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            int messageType = cursor.getInt(cursor.getColumnIndex("MESSAGE_TYPE"));
                            if (messageType == 0)
                                break;
                        }
                    }
                }
            }
        } finally {
            // Only the request cursor is closed here; the alert cursor held in cursor is returned
            // open.
            if (result != null) {
                result.close();
            }
        }

        // If no alert has MESSAGE_TYPE 0, the loop runs out and the last alert cursor fetched is
        // returned; with no pending type-65554 rows at all the result is null.
        return cursor;
    }

    /**
     * 65542 is 6 with the 0x10000 flag (6 + 65536), so both the plain and the flagged form of type
     * 6 match; processByType maps type 6 to form rows. No sort order is given.
     */
    public static Cursor getRequestsByRef(Context context, long refId) {
        return context.getContentResolver().query(
                Request.CONTENT_URI,
                null,
                "REF_ID = ? AND (TYPE = ? OR TYPE = ?)",
                new String[]{
                        String.valueOf(refId),
                        String.valueOf(6),
                        String.valueOf(65542)
                }, null
        );
    }

    /**
     * Matches the same two types as getRequestsByRef, but on CLIENT_ID, with the newest id first;
     * the parameter named refId is bound to CLIENT_ID.
     */
    public static Cursor getRequestsByClient(Context context, long refId) {
        return context.getContentResolver().query(
                Request.CONTENT_URI,
                null,
                "CLIENT_ID = ? AND (TYPE = ? OR TYPE = ?)",
                new String[]{
                        String.valueOf(refId),
                        String.valueOf(6),
                        String.valueOf(65542)
                },
                "_ID DESC"
        );
    }

    /**
     * Reads one Received row by the id addTask returned; the cursor is empty when the id is
     * unknown.
     */
    public static Cursor getTask(Context context, long receivedRef) {
        return context.getContentResolver().query(
                Received.withId(receivedRef),
                null,
                null,
                null,
                null
        );
    }

    /**
     * Reads one registration row by the id addEntry or addRegistration returned.
     */
    public static Cursor getEntry(Context context, long regId) {
        return context.getContentResolver().query(
                Registration.withId(regId),
                null,
                null,
                null,
                null
        );
    }

    /**
     * Reads one request row by the id addRequest returned; the caller closes the cursor.
     */
    public static Cursor getRequest(Context context, long requestId) {
        return context.getContentResolver().query(
                Request.withId(requestId),
                null,
                null,
                null,
                null
        );
    }

    /**
     * Every request row with this client id, in provider order, whatever its status or type.
     */
    public static Cursor getRequestByClientId(Context context, long clientId) {
        return context.getContentResolver().query(
                Request.CONTENT_URI,
                null,
                "CLIENT_ID = ?",
                new String[]{String.valueOf(clientId)},
                null
        );
    }

    @Nullable
    public static StatusRecord getRequestRecordByClient(Context context, long clientId) {
        // Returns the first request row for the client as a StatusRecord, or null when none
        // matches; the finally block closes the cursor in every case. With several matching rows,
        // which one is first depends on provider order since no sort is given.
        StatusRecord result = null;

        Cursor cursor = null;

        try {

            cursor = context.getContentResolver().query(
                    Request.CONTENT_URI,
                    null,
                    "CLIENT_ID = ?",
                    new String[]{String.valueOf(clientId)},
                    null
            );

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    result = readRecord(cursor);
                }
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Returns a two-element array holding START_DATE at index 0 and END_DATE at index 1 of one
     * request; both stay 0 when the row is missing. addRequest writes no END_DATE, so a pending
     * request's index 1 comes from an unset column.
     */
    public static long[] getRequestDates(Context context, long id) {

        long[] result = {0, 0};

        Cursor c = null;

        try {

            c = context.getContentResolver().query(
                    Request.withId(id),
                    new String[]{
                            "START_DATE",
                            "END_DATE"
                    },
                    null,
                    null,
                    null
            );

            if (c != null) {
                if (c.moveToFirst()) {
                    result[0] = c.getLong(c.getColumnIndex("START_DATE"));
                    result[1] = c.getLong(c.getColumnIndex("END_DATE"));
                }
            }

        } finally {

            // The isClosed check keeps close from being called on a cursor that is already closed.
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return result;

    }

    /**
     * Falls back to the text "No data found" only when no request row matches; a found row returns
     * its MESSAGE column as read, the value markFailedWithMessage or the message overload of
     * addRequest stored.
     */
    public static String getRequestMessage(Context context, long requestId) {

        String txt = "No data found";

        Cursor c = context.getContentResolver().query(
                Request.withId(requestId),
                new String[]{
                        "MESSAGE"
                },
                null,
                null,
                null
        );

        if (c != null) {
            if (c.moveToFirst()) {
                txt = c.getString(0);
            }
            c.close();
        }

        return txt;
    }

    public static Cursor getTransfer(Context context, long id) {
        return context.getContentResolver().query(Transfer.withId(id), null, null, null, null);
    }

    /**
     * Returns the REF_ID of the first request with this client id, narrowed to a short, or -1 when
     * none matches. With several matching rows the chosen one depends on provider order because no
     * sort is given.
     */
    public static short getRefIdByClient(Context context, long clientId) {

        short refId = -1;

        Cursor c = context.getContentResolver().query(
                Request.CONTENT_URI,
                new String[]{
                        "REF_ID"
                },
                "CLIENT_ID = ?",
                new String[]{
                        String.valueOf(clientId)
                },
                null
        );

        try {

            if (c != null && c.moveToFirst()) {
                refId = c.getShort(c.getColumnIndex("REF_ID"));
            }

        } finally {

            if (c != null) {
                c.close();
            }
        }

        return refId;
    }

    /**
     * Invokes
     * {@link #addRequest(Context, long, int, long)}
     * with -1 as refId.
     */
    public static long addRequest(Context context, long requestId, int requestType) {
        return addRequest(context, requestId, requestType, -1);
    }

    /**
     * Creates a new pending request
     *
     * @param context     context used to obtain ContentResolver
     * @param requestId   client id of the request
     * @param requestType request type
     * @param refId       reference id
     * @return the id of the new row, or -1 if the insert failed
     */
    public static long addRequest(Context context, long requestId, int requestType, long refId) {

        ContentValues cv = new ContentValues();
        // The parameter named requestId is stored as CLIENT_ID, so markCancelledByClient,
        // getRequestByClientId and getRefIdByClient find this row by that value.
        cv.put("CLIENT_ID", requestId);
        cv.put("TYPE", requestType);
        // Every new request starts pending at STATUS 0 with START_DATE set to the current time;
        // END_DATE is left for the mark and cancel helpers.
        cv.put("STATUS", 0);
        cv.put("REF_ID", refId);
        cv.put("START_DATE", System.currentTimeMillis());

        Uri requestUri = context.getContentResolver().insert(Request.CONTENT_URI, cv);

        long id = -1;
        // A successful insert returns a uri with two path segments, the table segment and the new
        // id, so a path of the form table/42 gives id 42. A null uri from a failed insert, or any
        // other shape, leaves -1.
        if (requestUri != null && requestUri.getPathSegments().size() == 2) {
            id = Long.parseLong(requestUri.getPathSegments().get(1));
        }
        return id;
    }

    /**
     * Every email row in provider order.
     */
    public static Cursor getEmails(Context context) {
        return context.getContentResolver().query(Email.CONTENT_URI, null, null, null, null);
    }

    /**
     * Deletes one transfer row by id uri and returns the count removed.
     */
    public static int deleteTransfer(Context context, long transferId) {
        return context.getContentResolver().delete(Transfer.withId(transferId), null, null);
    }

    /**
     * Deletes one zone list row by the id addZoneList returned.
     */
    public static int deleteZoneList(Context context, long messageId) {
        return context.getContentResolver().delete(ZoneList.withId(messageId), null, null);
    }

    /**
     * Reads one alert row by id; getNextWeatherRequest calls this with a request's REF_ID.
     */
    public static Cursor getAlert(Context context, long alertId) {
        return context.getContentResolver().query(Alert.withId(alertId), null, null, null, null);
    }

    public static Cursor getEmail(Context context, long emailId) {
        return context.getContentResolver().query(Email.withId(emailId), null, null, null, null);
    }

    public static Cursor getFile(Context context, long fileId) {
        return context.getContentResolver().query(FileEntry.withId(fileId), null, null, null, null);
    }

    /**
     * Gets the last 200 beacon events, newest first
     *
     * @param context context used to obtain ContentResolver
     * @return Ordered list of beacon events, or null if there are none
     */
    public static ArrayList<FaEvent> getRecentBeaconEvents(Context context) {
        // Stays null when the query yields no rows, which is why the method can return null rather
        // than an empty list.
        List<FaEvent> events = null;

        Cursor c = context.getContentResolver().query(
                ThailandEvent.CONTENT_URI,
                null,
                "BEACON_CMD_TYPE = ?",
                new String[]{"dte_event"},
                "EVENT_TIMEOFFIX DESC LIMIT 200"
        );

        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    // The query asks for at most 200 rows newest first by fix time, so the list
                    // never holds more than 200 entries when the provider honours the LIMIT in the
                    // sort string.
                    events = new ArrayList<>(c.getCount());

                    while (!c.isAfterLast()) {
                        events.add(cursorToBeaconEvent(c));
                        c.moveToNext();
                    }
                }

            } finally {
                c.close();
            }
        }
        // The cast is needed because the local is declared as a List; when not null it always
        // holds an ArrayList. Entries can be null for rows whose event has no type.
        return (ArrayList<FaEvent>) events;
    }

    /**
     * Creates a new pending request with a message. Without a message
     * this is the same as {@link #addRequest(Context, long, int, long)}.
     *
     * @param context     context used to obtain ContentResolver
     * @param requestId   client id of the request
     * @param requestType request type
     * @param message     message stored with the request
     * @param refId       reference id
     * @return the id of the new row, or -1 if the insert failed
     */
    public static long addRequest(Context context, long requestId, int requestType, String message,
                                  long refId) {

        // A null message delegates to the four-argument overload, so the insert then carries no
        // MESSAGE value at all instead of an explicit null.
        if (message == null) {
            return addRequest(context, requestId, requestType, refId);
        }

        // Apart from the MESSAGE column, the values written match the four-argument addRequest:
        // pending STATUS 0, REF_ID and the current START_DATE.
        ContentValues cv = new ContentValues();
        cv.put("CLIENT_ID", requestId);
        cv.put("TYPE", requestType);
        cv.put("STATUS", 0);
        cv.put("REF_ID", refId);
        cv.put("START_DATE", System.currentTimeMillis());
        cv.put("MESSAGE", message);

        Uri requestUri = context.getContentResolver().insert(Request.CONTENT_URI, cv);

        long id = -1;
        if (requestUri != null && requestUri.getPathSegments().size() == 2) {
            id = Long.parseLong(requestUri.getPathSegments().get(1));
        }
        return id;
    }

    /**
     * Converts the zone list bundle into ContentValues
     * and inserts into the ZoneList table
     *
     * @return the id of the inserted row, or -1
     */
    public static long addZoneList(Context context, Bundle bundle) {

        // zoneBundleToValues writes only the keys present in the bundle, so an empty bundle
        // inserts a row with no supplied values.
        ContentValues cv = zoneBundleToValues(bundle);

        Uri uri = context.getContentResolver().insert(ZoneList.CONTENT_URI, cv);

        // A null uri from a failed insert skips straight to -1; otherwise the id is the second
        // path segment, as in addRequest.
        if (uri != null) {

            AppLogger.debug(TAG, "addNewZoneList getPathSegments.size(): " + uri.getPathSegments().size());

            if (uri.getPathSegments().size() == 2) {
                return Long.parseLong(uri.getPathSegments().get(1));
            }
        }

        return -1;
    }

    /**
     * Re-points a request at a new REF_ID and sets it back to pending in one update; START_DATE
     * and END_DATE are left as they were.
     */
    public static int resetRequestRef(Context context, long requestId, long refId) {

        ContentValues cv = new ContentValues();

        cv.put("REF_ID", refId);
        cv.put("STATUS", 0);

        return context.getContentResolver().update(
                Request.withId(requestId),
                cv,
                null,
                null
        );
    }

    /**
     * Converts the alert bundle into ContentValues
     * and inserts into the alert table
     *
     * @return the id of the inserted row, or -1
     */
    public static long addAlert(Context context, Bundle bundle) {

        // alertBundleToValues may look up an existing alert through AlertDb for the client id and
        // computes TOTAL_PACKETS before the insert.
        ContentValues cv = alertBundleToValues(context, bundle);

        Uri uri = context.getContentResolver().insert(Alert.CONTENT_URI, cv);

        if (uri != null && uri.getPathSegments().size() == 2) {
            return Long.parseLong(uri.getPathSegments().get(1));
        }

        return -1;
    }

    /**
     * Sets the alert's SEQUENCE back to 1, whereas setSequence writes any given value; the short
     * id widens to long for the uri.
     */
    public static int resetSequence(Context context, short messageId) {
        ContentValues cv = new ContentValues();
        cv.put("SEQUENCE", 1);

        Uri uri = Alert.withId(messageId);
        return context.getContentResolver().update(uri, cv, null, null);
    }

    /**
     * Removes every weather alert row and returns the count; processByType calls it for type 32
     * and ignores the reference id in that case.
     */
    public static int deleteAllWeatherAlerts(Context context) {
        return context.getContentResolver().delete(WeatherAlert.CONTENT_URI, null, null);
    }

    /**
     * Gets all files
     *
     * @param context context used to obtain ContentResolver
     * @return Cursor returned by the query
     */
    public static Cursor getFiles(Context context) {
        // All file rows in provider order, unfiltered.
        return context.getContentResolver().query(FileEntry.CONTENT_URI,
                null, null, null, null);
    }

    /**
     * Deletes one weather request row; processByType calls this for request type 2.
     */
    public static int deleteWeatherRequest(Context context, long requestId) {
        return context.getContentResolver().delete(WeatherRequest.withId(requestId),
                null, null);
    }

    /**
     * Converts the weather bundle into ContentValues
     * and inserts into the weather request table
     *
     * @return the id of the inserted row, or -1
     */
    public static long addWeatherRequest(Context context, Bundle bundle) {

        // weatherBundleToValues includes only the keys present; the id comes from the second uri
        // path segment or is -1.
        ContentValues cv = weatherBundleToValues(bundle);

        Uri uri = context.getContentResolver().insert(WeatherRequest.CONTENT_URI, cv);

        if (uri != null) {
            if (uri.getPathSegments().size() == 2) {
                return Long.parseLong(uri.getPathSegments().get(1));
            }
        }

        return -1;
    }

    /**
     * Copies THORIUM_ID and ZONE_FILE_PATH from the bundle when their keys exist; no other keys
     * are read and a bundle without either gives empty values.
     */
    public static ContentValues zoneBundleToValues(Bundle bundle) {
        ContentValues cv = new ContentValues();

        if (bundle.containsKey("key_thoriumid")) {
            cv.put("THORIUM_ID", bundle.getString("key_thoriumid"));
        }

        if (bundle.containsKey("key_zone_list_local_path")) {
            cv.put("ZONE_FILE_PATH", bundle.getString("key_zone_list_local_path"));
        }

        return cv;
    }

    /**
     * Builds the values for a new alert row. CLIENT_ID comes from the alert named by
     * key_alert_start_ref_id when that key is present, and from key_client_id only when it is not.
     */
    private static ContentValues alertBundleToValues(Context context, Bundle bundle) {
        ContentValues cv = new ContentValues();

        if (bundle.containsKey("key_alert_start_ref_id")) {

            com.belvaren.contact.model.Alert alert = AlertDb.getAlertById(context, bundle.getLong("key_alert_start_ref_id"));

            // When that lookup finds no alert, or the alert has no client id, CLIENT_ID is left
            // out even if key_client_id is also in the bundle.
            if (alert != null) {
                Long clientId = alert.getClientId();
                if (clientId != null) {
                    cv.put("CLIENT_ID", clientId);
                }
            }

        } else if (bundle.containsKey("key_client_id")) {
            cv.put("CLIENT_ID", bundle.getLong("key_client_id"));
        }

        // -1 marks a missing message type; it is not stored in MESSAGE_TYPE but still appears as
        // the first field of the text measured below.
        int messageType = -1;
        if (bundle.containsKey("key_alert_message_type")) {
            messageType = bundle.getInt("key_alert_message_type");
            cv.put("MESSAGE_TYPE", messageType);
        }

        // ALERT_TYPE, EMAIL_TO and PHONE_TO are always written, as empty strings when their keys
        // are absent, so these columns are never left unset by this method.
        String alertType = "";
        if (bundle.containsKey("key_alert_type")) {
            alertType = bundle.getString("key_alert_type");
        }
        cv.put("ALERT_TYPE", alertType);

        String emails = "";
        if (bundle.containsKey("key_alert_email_to")) {
            emails = emailsFromBundle(bundle);
        }
        cv.put("EMAIL_TO", emails);

        String phones = "";
        if (bundle.containsKey("key_alert_phone_to")) {
            phones = phonesFromBundle(bundle);
        }
        cv.put("PHONE_TO", phones);

        if (bundle.containsKey("key_alert_date_sent_to_satellite")) {
            cv.put("DATE_SENT_TO_SATELLITE", bundle.getLong("key_alert_date_sent_to_satellite"));
        }

        // Latitude and longitude are stored as the bundle's strings, not parsed into numbers.
        if (bundle.containsKey("key_alert_latitude")) {
            AppLogger.debug(TAG, "lat in CMDBUtils.alertBundleToContentValues(): " + bundle.getString("key_alert_latitude"));
            cv.put("LATITUDE", bundle.getString("key_alert_latitude"));
        }

        if (bundle.containsKey("key_alert_longitude")) {
            cv.put("LONGITUDE", bundle.getString("key_alert_longitude"));
        }

        if (bundle.containsKey("key_alert_silent_alert")) {
            cv.put("SILENT_ALERT", bundle.getInt("key_alert_silent_alert"));
        }

        // The text joins message type, alert type, emails and phones with commas; it is only
        // measured and logged, never stored. With none of those keys it is "-1,,," which is four
        // characters.
        String message = "";
        message += messageType;
        message += "," + alertType;
        message += "," + emails;
        message += "," + phones;

        // Integer division yields the packet count: 4 characters give 0 + 1 = 1 packet, 1499 give
        // 1, and exactly 1500 give 1500 / 1500 + 1 = 2.
        AppLogger.debug(TAG, "alert message from CMDBUtils.alertBundleToContentValues(): " + message);

        // one packet per started 1500 characters
        cv.put("TOTAL_PACKETS", ((message.length() / 1500) + 1));

        return cv;
    }

    /**
     * Joins the non-empty recipient strings with "|", skipping blanks wherever they occur, so {"",
     * "a@x", "b@y"} gives "a@x|b@y" with no leading separator. A missing or empty array gives "".
     */
    private static String emailsFromBundle(@NonNull Bundle bundle) {
        String[] emails = bundle.getStringArray("key_alert_email_to");
        if (emails != null && emails.length > 0) {
            StringBuilder sb = new StringBuilder();
            // compose emails
            if (!emails[0].equals("")) {
                sb.append(emails[0]);
            }
            // The separator is added only when something is already in the builder, which keeps a
            // leading blank entry from producing a leading "|".
            for (int i = 1; i < emails.length; i++) {
                if (!emails[i].equals("")) {
                    if (sb.length() > 0) {
                        sb.append("|");
                    }
                    sb.append(emails[i]);
                }
            }
            return sb.toString();
        }
        return "";
    }

    /**
     * Joins non-empty phone strings with "|" like emailsFromBundle, and prefixes "1" to any entry
     * exactly ten characters long: {"0123456789", "44"} gives "10123456789|44". Entries of any
     * other length are kept as they are.
     */
    private static String phonesFromBundle(@NonNull Bundle bundle) {

        String[] phones = bundle.getStringArray("key_alert_phone_to");
        if (phones != null && phones.length > 0) {
            StringBuilder sb = new StringBuilder();

            if (!phones[0].equals("")) {
                // need to add 1 to 10-digit numbers input by users
                if (phones[0].length() == 10) {
                    sb.append("1");
                }
                sb.append(phones[0]);
            }
            for (int i = 1; i < phones.length; i++) {
                if (!phones[i].equals("")) {
                    if (sb.length() > 0) {
                        sb.append("|");
                    }
                    // need to add 1 to 10-digit numbers input by users
                    if (phones[i].length() == 10) {
                        sb.append("1");
                    }
                    sb.append(phones[i]);
                }
            }
            return sb.toString();
        }
        return "";
    }

    /**
     * Deletes one WeatherReport row by id; the rows come from addWeatherMessage.
     */
    public static int deleteWeatherMessage(Context context, long contentId) {
        return context.getContentResolver().delete(WeatherReport.withId(contentId),
                null, null);
    }

    /**
     * Counts all Received rows with TYPE 0 whatever their STATUS; an empty result or a null cursor
     * gives 0.
     */
    public static int countTasksTypeZero(Context context) {
        int count = 0;
        Cursor c = context.getContentResolver().query(
                Received.CONTENT_URI,
                null,
                "TYPE = ?",
                new String[]{String.valueOf(0)},
                null
        );
        if (c != null) {
            if (c.moveToFirst()) {
                count = c.getCount();
            }
            c.close();
        }
        return count;
    }

    /**
     * Counts all Received rows with TYPE 1 whatever their STATUS, with the same zero result for an
     * empty or null cursor as countTasksTypeZero.
     */
    public static int countTasksTypeOne(Context context) {
        int count = 0;
        Cursor c = context.getContentResolver().query(
                Received.CONTENT_URI,
                null,
                "TYPE = ?",
                new String[]{String.valueOf(1)},
                null
        );
        if (c != null) {
            if (c.moveToFirst()) {
                count = c.getCount();
            }
            c.close();
        }
        return count;
    }

    /**
     * Removes every transfer row, incoming and outgoing, and returns the count.
     */
    public static int deleteAllTransfers(Context context) {
        return context.getContentResolver().delete(Transfer.CONTENT_URI, null, null);
    }

    /**
     * Clears the MarlinWeatherReport table that addWeatherReport fills, not the WeatherReport
     * table that holds forecasts per request.
     */
    public static int deleteAllWeatherReports(Context context) {
        return context.getContentResolver().delete(MarlinWeatherReport.CONTENT_URI, null, null);
    }

    /**
     * formBundleToValues writes only the form keys present; returns the new Form2 row id or -1.
     */
    public static long addForm(Context context, Bundle bundle) {
        ContentValues cv = formBundleToValues(bundle);

        Uri uri = context.getContentResolver().insert(Form2.CONTENT_URI, cv);

        if (uri != null && uri.getPathSegments().size() == 2) {
            return Long.parseLong(uri.getPathSegments().get(1));
        }

        return -1;
    }

    /**
     * Converts the file bundle into ContentValues
     * and inserts into the file table
     *
     * @return the id of the inserted row, or -1
     */
    public static long addFile(Context context, Bundle bundle) {

        // fileBundleToValues chooses the columns from the bundle keys; the id comes from the
        // insert uri as elsewhere.
        ContentValues cv = fileBundleToValues(bundle);

        Uri uri = context.getContentResolver().insert(FileEntry.CONTENT_URI, cv);

        if (uri != null && uri.getPathSegments().size() == 2) {
            return Long.parseLong(uri.getPathSegments().get(1));
        }

        return -1;
    }

    /**
     * Deletes one stored packet row from the Orphans table, the table addPacket writes to.
     */
    public static int deletePacket(Context context, long packetId) {
        return context.getContentResolver().delete(Orphans.withId(packetId), null, null);
    }

    /**
     * Reads one form row by id; processByType deletes the same row for request type 6.
     */
    public static Cursor getForm(Context context, long formId) {
        return context.getContentResolver().query(Form2.withId(formId), null, null, null, null);
    }

    /**
     * Deletes one file row; processByType calls this for request types 3 and 5.
     */
    public static int deleteFile(Context context, long fileRef) {
        Uri uri = FileEntry.withId(fileRef);
        return context.getContentResolver().delete(uri, null, null);
    }

    public static int deleteForm(Context context, long formId) {
        final Uri uri = Form2.withId(formId);
        return context.getContentResolver().delete(uri, null, null);
    }

    /**
     * Transfer rows with this TRANSFER_ID whose IS_INCOMING value is 0, the value addTransfer
     * stores for false.
     */
    public static Cursor getOutgoingTransfers(Context context, int transferId) {
        return context.getContentResolver().query(
                Transfer.CONTENT_URI,
                null,
                "TRANSFER_ID = ? AND IS_INCOMING = 0",
                new String[]{
                        String.valueOf(transferId)
                },
                null
        );
    }

    /**
     * Rebuilds DataMessage objects from the packet rows stored for one transfer. DATA holds the
     * Base64 text addPacket wrote and is decoded back to bytes. The list is empty, never null,
     * when nothing matches, and its order follows the provider since no sort is given.
     */
    public static ArrayList<DataMessage> getPacketsByTransfer(Context context, short transferId) {
        ArrayList<DataMessage> packets = new ArrayList<>();
        Cursor c = context.getContentResolver().query(
                Orphans.CONTENT_URI,
                null,
                "TRANSFER_ID = ?",
                new String[]{String.valueOf(transferId)},
                null
        );
        if (c != null) {
            while (c.moveToNext()) {
                // ACK_REQUESTED is read as an integer and any non-zero value becomes true; the
                // second constructor argument is fixed at 0 for every packet.
                DataMessage packet = new DataMessage(
                        c.getInt(c.getColumnIndex("THORIUM_ID")),
                        (short) 0,
                        c.getShort(c.getColumnIndex("TRANSFER_ID")),
                        c.getInt(c.getColumnIndex("ACK_REQUESTED")) != 0,
                        c.getShort(c.getColumnIndex("PACKET_NUMBER")),
                        Base64.decode(c.getString(c.getColumnIndex("DATA")), Base64.DEFAULT)
                );
                packets.add(packet);
            }
            c.close();
        }
        return packets;
    }

    /**
     * Copies each beacon field whose bundle value is not null; the client id is read from
     * key_client_id while the other keys match their column names.
     */
    public static long addBeaconEvent(Context context, @NonNull Bundle bundle) {
        ContentValues cv = new ContentValues();

        if (bundle.get("EVENT_TYPE") != null) {
            cv.put("EVENT_TYPE", bundle.getString("EVENT_TYPE"));
        }
        if (bundle.get("EVENT_LATITUDE") != null) {
            cv.put("EVENT_LATITUDE", bundle.getDouble("EVENT_LATITUDE"));
        }
        if (bundle.get("EVENT_LONGITUDE") != null) {
            cv.put("EVENT_LONGITUDE", bundle.getDouble("EVENT_LONGITUDE"));
        }
        if (bundle.get("EVENT_TIMEOFFIX") != null) {
            cv.put("EVENT_TIMEOFFIX", bundle.getLong("EVENT_TIMEOFFIX"));
        }
        if (bundle.get("key_client_id") != null) {
            cv.put("CLIENT_ID", bundle.getLong("key_client_id"));
        }
        if (bundle.get("BEACON_CMD_TYPE") != null) {
            cv.put("BEACON_CMD_TYPE", bundle.getString("BEACON_CMD_TYPE"));
        }
        // STATUS defaults to 0 when the bundle carries none, so every new beacon event row has a
        // status that isPdrRateEnabled and similar checks can read.
        if (bundle.get("STATUS") != null) {
            cv.put("STATUS", bundle.getInt("STATUS"));
        } else {
            cv.put("STATUS", 0);
        }

        Uri uri = context.getContentResolver().insert(ThailandEvent.CONTENT_URI, cv);

        if (uri != null && uri.getPathSegments().size() == 2) {
            return Long.parseLong(uri.getPathSegments().get(1));
        }

        return -1;
    }

    /**
     * Cancels every request with the given reference, as markCancelled does for one request.
     */
    public static int cancelByRefId(Context context, short refId) {
        ContentValues cv = new ContentValues();
        cv.put("STATUS", 4);
        cv.put("END_DATE", System.currentTimeMillis());

        return context.getContentResolver().update(
                Request.CONTENT_URI,
                cv,
                "REF_ID = ?",
                new String[]{String.valueOf(refId)}
        );
    }

    /**
     * Unlike markFailed, writes STATUS 2 together with END_DATE and the message, which
     * getRequestMessage later returns for this request.
     */
    public static int markFailedWithMessage(Context context, long requestId, String message) {
        ContentValues cv = new ContentValues();
        cv.put("STATUS", 2);
        cv.put("END_DATE", System.currentTimeMillis());
        cv.put("MESSAGE", message);

        Uri uri = Request.withId(requestId);
        return context.getContentResolver().update(uri, cv, null, null);
    }

    /**
     * Changes only REF_ID; STATUS and the dates stay as they are, unlike resetRequestRef and
     * markSentWithRef which also write STATUS.
     */
    public static int setRefId(Context context, long requestId, long refId) {
        ContentValues cv = new ContentValues();
        cv.put("REF_ID", refId);

        Uri uri = Request.withId(requestId);
        return context.getContentResolver().update(uri, cv, null, null);
    }

    /**
     * Keeps only the low 16 bits of the given type, so 65554 & 0xffff = 18. As with addTypeFlag,
     * the result comes from the argument, so the caller passes the type the row currently stores.
     */
    public static int clearTypeFlag(Context context, long requestId, int type) {
        ContentValues cv = new ContentValues();

        cv.put("TYPE", type & 0xffff);

        return context.getContentResolver().update(
                Request.withId(requestId), cv, null, null
        );
    }

    /**
     * A negative id returns false without touching the provider; otherwise the result is true only
     * when at least one beacon event row was updated.
     */
    public static boolean setBeaconStatus(
            Context context,
            long beaconEventId,
            int beaconStatus) {
        boolean result = false;
        if (beaconEventId >= 0) {
            ContentValues cv = new ContentValues();
            cv.put("STATUS", beaconStatus);
            if (context.getContentResolver().update(
                    ThailandEvent.CONTENT_URI,
                    cv,
                    "_ID = ?",
                    new String[]{
                            Long.toString(beaconEventId)
                    }
            ) > 0) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Maps form keys to columns when present: the local file path goes to FORM_FILE, the
     * processing file to FORM_PROCESSING_FILE, the regulatory flag as a boolean and the strategy
     * as an int.
     */
    public static ContentValues formBundleToValues(Bundle bundle) {
        ContentValues cv = new ContentValues();

        // Form
        if (bundle.containsKey("key_file_local_path")) {
            cv.put("FORM_FILE",
                    bundle.getString("key_file_local_path"));
        }
        if (bundle.containsKey("key_processing_file")) {
            cv.put("FORM_PROCESSING_FILE",
                    bundle.getString("key_processing_file"));
        }
        if (bundle.containsKey("key_is_regulatory")) {
            cv.put("FORM_IS_REGULATORY",
                    bundle.getBoolean("key_is_regulatory"));
        }
        if (bundle.containsKey("key_strategy")) {
            cv.put("CHANNEL_STRATEGY_TYPE",
                    bundle.getInt("key_strategy"));
        }
        return cv;
    }

    /**
     * Writes STATUS 3 and the new REF_ID without an END_DATE; querySentByRef then finds the
     * request by that REF_ID and status.
     */
    public static int markSentWithRef(Context context, long id, long refId) {
        ContentValues cv = new ContentValues();
        cv.put("STATUS", 3);
        cv.put("REF_ID", refId);

        Uri uri = Request.withId(id);
        return context.getContentResolver().update(uri, cv, null, null);
    }

    /**
     * Deletes the row that a request refers to, chosen by the
     * request type without the 0x10000 flag
     */
    public static void processByType(Context context, int type, long refId) {
        // Masking with 0xffff drops the 0x10000 flag so flagged and plain types share a case;
        // 65537 & 0xffff = 1 deletes a registration. Types with no case, such as 18, delete
        // nothing.
        final int t = type & 0xffff;
        switch (t) {
            case 0:
                deleteEmail(context, refId);
                break;
            case 1:
            case 16:
                deleteEntry(context, refId);
                break;
            case 2:
                deleteWeatherRequest(context, refId);
                break;
            case 3:
            case 5:
                deleteFile(context, refId);
                break;
            case 6:
                deleteForm(context, refId);
                break;
            case 32:
                deleteAllWeatherAlerts(context);
                break;
        }
    }

    /**
     * Adds a new entry into the task table
     *
     * @param context     context used to obtain ContentResolver
     * @param taskType    task type
     * @param receivedRef reference id of the received item
     * @return the id of the new row, or -1 if the insert failed
     */
    public static long addTask(Context context, int taskType, long receivedRef) {
        // A new task starts at STATUS 0 with DATE set to now; markCompleted later sets STATUS 1
        // and END_DATE on the same row.
        ContentValues cv = new ContentValues();
        cv.put("TYPE", taskType);
        cv.put("STATUS", 0);
        cv.put("REF_ID", receivedRef);
        cv.put("DATE", System.currentTimeMillis());

        Uri requestUri = context.getContentResolver().insert(Received.CONTENT_URI, cv);

        long id = -1;
        if (requestUri != null && requestUri.getPathSegments().size() == 2) {
            id = Long.parseLong(requestUri.getPathSegments().get(1));
        }
        return id;

    }

    /**
     * Converts the registration bundle into ContentValues
     * and inserts into the Registration table
     *
     * @param context context used to obtain ContentResolver
     * @param type    value stored in the TID column
     * @param bundle  registration data
     * @return the id of the inserted row, or -1
     */
    public static long addEntry(Context context, int type, Bundle bundle) {

        // The app_name string resource is stored as APP_NAME, and registrationToValues also adds
        // TID from type and the device serial.
        ContentValues cv = registrationToValues(bundle, type, context.getString(R.string.app_name));

        Uri uri = context.getContentResolver().insert(Registration.CONTENT_URI, cv);

        if (uri != null && uri.getPathSegments().size() == 2) {
            return Long.parseLong(uri.getPathSegments().get(1));
        }

        return -1;
    }

    /**
     * emailBundleToValues joins recipient arrays with commas and copies only the keys present.
     */
    public static long addEmail(Context context, Bundle bundle) {
        ContentValues cv = emailBundleToValues(bundle);

        Uri uri = context.getContentResolver().insert(Email.CONTENT_URI, cv);

        if (uri != null && uri.getPathSegments().size() == 2) {
            return Long.parseLong(uri.getPathSegments().get(1));
        }

        return -1;
    }

    public static long addRegistration(
            Context context,
            int type,
            Bundle bundle) {

        // Overwrites the caller's bundle entry with 3 before conversion, so REGISTRATION_TYPE is
        // always 3 here and the bundle still holds 3 after the call; otherwise this matches
        // addEntry.
        bundle.putInt("key_reg_registration_type", 3);

        ContentValues cv = registrationToValues(bundle, type, context.getString(R.string.app_name));

        Uri uri = context.getContentResolver().insert(Registration.CONTENT_URI, cv);

        if (uri != null && uri.getPathSegments().size() == 2) {
            return Long.parseLong(uri.getPathSegments().get(1));
        }

        return -1;
    }

    public static int deleteEmail(Context context, long emailId) {
        Uri uri = Email.withId(emailId);
        return context.getContentResolver().delete(uri, null, null);
    }

    /**
     * Gets the alerts with the given client id
     *
     * @param context  context used to obtain ContentResolver
     * @param clientId the client id of the alerts
     * @return Cursor
     */
    public static Cursor getAlertsByClient(Context context, short clientId) {
        // The short client id is converted to decimal text for the selection argument; no sort
        // order is given.
        return context.getContentResolver().query(
                Alert.CONTENT_URI,
                null,
                "CLIENT_ID = ?",
                new String[]{String.valueOf(clientId)},
                null
        );
    }

    /**
     * Inserts a new email
     *
     * @return the id of the inserted row, or -1
     */
    public static long addEmail(
            Context context,
            String emailTo,
            String subject,
            String body) {

        // Writes only EMAIL_TO, SUBJECT and BODY; unlike emailBundleToValues the recipient text is
        // stored exactly as given, with no joining or trimming.
        ContentValues cv = new ContentValues();

        cv.put("EMAIL_TO", emailTo);
        cv.put("SUBJECT", subject);
        cv.put("BODY", body);

        Uri uri = context.getContentResolver().insert(Email.CONTENT_URI, cv);

        if (uri != null && uri.getPathSegments().size() == 2) {
            return Long.parseLong(uri.getPathSegments().get(1));
        }

        return -1;
    }

    /**
     * Overwrites MESSAGE_COUNT and FORECAST of the WeatherReport row whose id is passed; once
     * MESSAGE_COUNT equals TOTAL_MESSAGE_COUNT, collectCompleteForecasts picks the row up.
     */
    public static int updateWeatherForecast(Context context, long requestId, int messageCount,
                                            String forecast) {
        ContentValues cv = new ContentValues();

        cv.put("MESSAGE_COUNT", messageCount);
        cv.put("FORECAST", forecast);

        Uri uri = WeatherReport.withId(requestId);

        return context.getContentResolver().update(uri, cv, null, null);
    }

    /**
     * Transfer rows with this TRANSFER_ID whose IS_INCOMING value is 1, the value addTransfer
     * stores for true.
     */
    public static Cursor getIncomingTransfers(Context context, int transferId) {
        return context.getContentResolver().query(
                Transfer.CONTENT_URI,
                null,
                "TRANSFER_ID = ? AND IS_INCOMING = 1",
                new String[]{
                        String.valueOf(transferId)
                },
                null
        );
    }

    /**
     * Maps file keys to columns when present; key_file_name and key_file_url both write the NAME
     * column, and key_request_ids is read as a single short into BE_REQUEST_ID.
     */
    public static ContentValues fileBundleToValues(Bundle bundle) {
        ContentValues cv = new ContentValues();

        if (bundle.containsKey("key_file_name")) {
            cv.put("NAME", bundle.getString("key_file_name"));
        }
        if (bundle.containsKey("key_file_url")) {
            cv.put("NAME", bundle.getString("key_file_url"));
        }
        if (bundle.containsKey("key_file_local_path")) {
            cv.put("PATH", bundle.getString("key_file_local_path"));
        }
        if (bundle.containsKey("key_file_type")) {
            cv.put("TYPE", bundle.getInt("key_file_type"));
        }
        if (bundle.containsKey("key_request_ids")) {
            cv.put("BE_REQUEST_ID", bundle.getShort("key_request_ids"));
        }

        return cv;
    }

    /**
     * Copies the location's timestamp, latitude and longitude into the alert row in a single
     * update and returns the count.
     */
    public static int setSatelliteFix(Context context, long id, VesselLocation vesselLocation) {

        ContentValues cv = new ContentValues();
        cv.put("DATE_SENT_TO_SATELLITE", vesselLocation.getTimestamp());
        cv.put("LATITUDE", vesselLocation.getLatitude());
        cv.put("LONGITUDE", vesselLocation.getLongitude());


        Uri uri = Alert.withId(id);
        return context.getContentResolver().update(uri, cv, null, null);
    }

    public static int deleteAlert(Context context, long alertId) {
        Uri uri = Alert.withId(alertId);
        return context.getContentResolver().delete(uri, null, null);
    }

    /**
     * Writes the given SEQUENCE value to one alert; resetSequence writes 1.
     */
    public static int setSequence(Context context, long id, short sequence) {
        ContentValues cv = new ContentValues();
        cv.put("SEQUENCE", sequence);

        Uri uri = Alert.withId(id);
        return context.getContentResolver().update(uri, cv, null, null);
    }

    /**
     * The column values come entirely from CmFile.toContentValues; the id is parsed from the
     * insert uri as in the other inserts.
     */
    public static long addFileFromMessage(Context context, @NonNull CmFile file) {
        final Uri uri = context.getContentResolver().insert(FileEntry.CONTENT_URI, file.toContentValues());
        if (uri != null && uri.getPathSegments().size() == 2) {
            return Long.parseLong(uri.getPathSegments().get(1));
        }
        return -1;
    }

    public static Cursor getFormRequestByMauritaniaId(Context context, String formId) {

        ContentResolver contentResolver = context.getContentResolver();
        // The form id is first mapped to a client id through SubmissionDao, and request rows are
        // then selected by that CLIENT_ID.
        long clientId = SubmissionDao.getClientIdByMessageNumber(contentResolver, formId);
        AppLogger.debug(TAG, "getFormRequestByMauritaniaId: Client id " + clientId);

        return contentResolver.query(
                Request.CONTENT_URI,
                null,
                "CLIENT_ID = ?",
                new String[]{
                        String.valueOf(clientId)
                },
                null
        );
    }

    public static long addWeatherMessage(
            Context context,
            long requestId,
            int totalMessageCount,
            String forecast) {

        ContentValues cv = new ContentValues();
        cv.put("REQUEST_ID", requestId);
        // A new report starts with MESSAGE_COUNT 1 out of totalMessageCount; with a total of 1 it
        // already satisfies collectCompleteForecasts, while a total of 3 needs
        // updateWeatherForecast to raise the count to 3.
        cv.put("MESSAGE_COUNT", 1);
        cv.put("TOTAL_MESSAGE_COUNT", totalMessageCount);
        cv.put("FORECAST", forecast);

        Uri uri = context.getContentResolver().insert(WeatherReport.CONTENT_URI, cv);

        if (uri != null && uri.getPathSegments().size() == 2) {
            return Long.parseLong(uri.getPathSegments().get(1));
        }

        return -1;
    }

    /**
     * Empties nine tables: alerts, emails, weather reports, weather requests, Marlin weather
     * reports, weather alerts, forms, requests and received tasks. File, transfer, packet,
     * registration, zone list and beacon event rows are kept.
     */
    public static void clearAllTables(Context context) {
        ContentResolver cr = context.getContentResolver();
        cr.delete(Alert.CONTENT_URI, null, null);
        cr.delete(Email.CONTENT_URI, null, null);
        cr.delete(WeatherReport.CONTENT_URI, null, null);
        cr.delete(WeatherRequest.CONTENT_URI, null, null);
        cr.delete(MarlinWeatherReport.CONTENT_URI, null, null);
        cr.delete(WeatherAlert.CONTENT_URI, null, null);
        cr.delete(Form2.CONTENT_URI, null, null);
        cr.delete(Request.CONTENT_URI, null, null);
        cr.delete(Received.CONTENT_URI, null, null);
    }

    /**
     * Stores one forecast point in the MarlinWeatherReport table; the id is parsed from the insert
     * uri or -1.
     */
    public static long addWeatherReport(Context context, ForecastPoint report) {
        AppLogger.debug(TAG, "addNewMarlinWeatherReport");
        ContentValues cv = new ContentValues();

        cv.put("DAY",
                report.getDay());
        cv.put("HOUR",
                report.getHour());
        cv.put("LAT",
                report.getLat());
        cv.put("LON",
                report.getLon());
        cv.put("LON",
                report.getLon());
        cv.put("RESOLUTION",
                report.getResolution());
        cv.put("POINT_PRESSURE",
                report.getPressure());
        cv.put("POINT_WAVE_HEIGHT",
                report.getWaveHeight());
        cv.put("POINT_WIND_SPEED",
                report.getWindSpeed());
        cv.put("POINT_WIND_DIRECTION",
                report.getWindDirection());

        final Uri uri = context.getContentResolver().insert(MarlinWeatherReport.CONTENT_URI, cv);
        if (uri != null && uri.getPathSegments().size() == 2) {
            return Long.parseLong(uri.getPathSegments().get(1));
        }

        return -1;
    }

    /**
     * Copies every field of the alert model into its column; each getter result is stored as
     * returned.
     */
    public static long addWeatherAlert(Context context, com.belvaren.marlinweather.model.WeatherAlert alert) {

        AppLogger.debug(TAG, "addNewMarlinWeatherAlert");

        ContentValues cv = new ContentValues();

        cv.put("ALERT_MONTH", alert.getMonth());
        cv.put("ALERT_DAY", alert.getDay());
        cv.put("ALERT_HOUR", alert.getHour());
        cv.put("ALERT_MINUTE", alert.getMinute());
        cv.put("ALERT_LAT", alert.getLat());
        cv.put("ALERT_LON", alert.getLon());
        cv.put("ALERT_TYPHOON_NAME", alert.getTyphoonName());
        cv.put("ALERT_TYPHOON_INTENSITY", alert.getTyphoonIntensity());
        cv.put("ALERT_WAVE_HEIGHT", alert.getWaveHeight());
        cv.put("ALERT__WIND_SPEED", alert.getWindSpeed());
        cv.put("ALERT_WIND_DIRECTION", alert.getWindDirection());
        cv.put("ALERT_POINT_ONE_DELTA_TIME", alert.getPointOneDeltaTime());
        cv.put("ALERT_POINT_ONE_LATITUDE", alert.getPointOneLat());
        cv.put("ALERT_POINT_ONE_LONGITUDE", alert.getPointOneLon());
        cv.put("ALERT_POINT_TWO_DELTA_TIME", alert.getPointTwoDeltaTime());
        cv.put("ALERT_POINT_TWO_LATITUDE", alert.getPointTwoLat());
        cv.put("ALERT_POINT_TWO_LONGITUDE", alert.getPointTwoLon());
        cv.put("ALERT_SIZE", alert.getSize());
        cv.put("ALERT_VAR_FIELD", alert.getVarField());

        Uri uri = context.getContentResolver().insert(WeatherAlert.CONTENT_URI, cv);

        if (uri != null && uri.getPathSegments().size() == 2) {
            return Long.parseLong(uri.getPathSegments().get(1));
        }

        return -1;
    }

    public static int deleteWeatherAlertByName(Context context, String name) {

        AppLogger.debug(TAG, "deleteWeatherAlert name: " + name);

        // This first query only logs how many weather alert rows exist; it has no effect on what
        // the delete removes.
        Cursor c = context.getContentResolver().query(WeatherAlert.CONTENT_URI, null, null, null, null);

        if (c != null) {
            AppLogger.debug(TAG, "deleteWeatherAlert count: " + c.getCount());
            c.close();
        }

        // Removes rows whose typhoon name equals the argument and returns that count, which is 0
        // when no row has the name.
        int res = context.getContentResolver().delete(
                WeatherAlert.CONTENT_URI,
                "ALERT_TYPHOON_NAME = ?",
                new String[]{name});

        AppLogger.debug(TAG, "deleteWeatherAlert res: " + res);

        return res;

    }

    public static void collectCompleteForecasts(
            Context context,
            ArrayList<Long> requestIds,
            ArrayList<String> forecasts) {

        // Selects forecasts whose MESSAGE_COUNT has reached TOTAL_MESSAGE_COUNT and appends them
        // to the caller's lists rather than returning new ones.
        Cursor c = context.getContentResolver().query(
                WeatherReport.CONTENT_URI,
                new String[]{"REQUEST_ID", "FORECAST"},
                "MESSAGE_COUNT = TOTAL_MESSAGE_COUNT",
                null,
                null
        );

        if (c != null) {

            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    // The projection makes index 0 REQUEST_ID and index 1 FORECAST; both lists
                    // grow in step, so one index pairs a request id with its forecast.
                    requestIds.add(c.getLong(0));
                    forecasts.add(c.getString(1));
                    c.moveToNext();
                }
            }

            c.close();
        }
    }

    /**
     * Inserts a new transfer row
     *
     * @param context           required to get ContentResolver
     * @param transferPath      path to the transferred file
     * @param isIncoming        true for an incoming transfer
     * @param transferId        transfer id
     * @param totalPacketCount  number of packets
     * @param packetSizeInBytes size of one packet
     * @param totalByteCount    number of bytes
     * @return id of the new row, or -1
     */
    public static long addTransfer(
            Context context,
            String transferPath,
            boolean isIncoming,
            int transferId,
            int totalPacketCount,
            int packetSizeInBytes,
            int totalByteCount) {

        // Received counters, block and block status all start at 0; updateTransferProgress later
        // overwrites them with absolute values.
        ContentValues cv = new ContentValues();

        cv.put("TRANSFER_ID", transferId);
        cv.put("IS_INCOMING", isIncoming);
        cv.put("TRANSFER_PATH", transferPath);
        cv.put("PACKET_COUNT", totalPacketCount);
        cv.put("PACKETS_RECEIVED", 0);
        cv.put("BYTE_COUNT", totalByteCount);
        cv.put("BYTES_RECEIVED", 0);
        cv.put("CURRENT_BLOCK", 0);
        cv.put("CURRENT_BLOCK_STATUS", 0);
        cv.put("PACKET_SIZE", packetSizeInBytes);
        cv.put("PACKET_SIZE", packetSizeInBytes);

        Uri uri = context.getContentResolver().insert(Transfer.CONTENT_URI, cv);

        if (uri != null && uri.getPathSegments().size() == 2) {
            return Long.parseLong(uri.getPathSegments().get(1));
        } else {
            return -1;
        }
    }

    /**
     * Inserts a new transfer row with a local path and channel type
     *
     * @param context           required to get ContentResolver
     * @param transferPath      path to the transferred file
     * @param alias             local path of the file
     * @param isIncoming        true for an incoming transfer
     * @param transferId        transfer id
     * @param transferRequestId id of the transfer request
     * @param totalPacketCount  number of packets
     * @param packetSizeInBytes size of one packet
     * @param totalByteCount    number of bytes
     * @param channelType       channel used for the transfer
     * @return id of the new row, or -1
     */
    public static long addTransfer(
            Context context,
            String transferPath,
            String alias,
            boolean isIncoming,
            int transferId,
            short transferRequestId,
            int totalPacketCount,
            int packetSizeInBytes,
            int totalByteCount,
            @NonNull NetworkType channelType
    ) {

        // Same starting values as the shorter overload, plus the local path, the transfer request
        // id and the channel type id.
        ContentValues cv = new ContentValues();

        cv.put("TRANSFER_ID", transferId);
        cv.put("IS_INCOMING", isIncoming);
        cv.put("TRANSFER_PATH", transferPath);
        cv.put("LOCAL_PATH", alias);
        cv.put("PACKET_COUNT", totalPacketCount);
        cv.put("PACKETS_RECEIVED", 0);
        cv.put("BYTE_COUNT", totalByteCount);
        cv.put("BYTES_RECEIVED", 0);
        cv.put("CURRENT_BLOCK", 0);
        cv.put("CURRENT_BLOCK_STATUS", 0);
        cv.put("PACKET_SIZE", packetSizeInBytes);
        cv.put("TRANSFER_REQUEST_ID", transferRequestId);
        cv.put("CHANNEL_TYPE", channelType.getId());

        Uri uri = context.getContentResolver().insert(Transfer.CONTENT_URI, cv);

        if (uri != null && uri.getPathSegments().size() == 2) {
            return Long.parseLong(uri.getPathSegments().get(1));
        } else {
            return -1;
        }
    }

    /**
     * Updates the transfer's progress
     *
     * @param context            required to get ContentResolver
     * @param transferResId      transfer row id
     * @param packetCount        packets received
     * @param byteCount          bytes received
     * @param currentBlock       current block
     * @param currentBlockStatus status of the current block
     * @return number of rows updated
     */
    public static int updateTransferProgress(Context context, long transferResId,
                                             int packetCount,
                                             int byteCount,
                                             int currentBlock,
                                             int currentBlockStatus) {

        // Each counter is replaced with the given value, not added to the stored one, so callers
        // pass running totals.
        ContentValues cv = new ContentValues();

        cv.put("PACKETS_RECEIVED", packetCount);
        cv.put("BYTES_RECEIVED", byteCount);
        cv.put("CURRENT_BLOCK", currentBlock);
        cv.put("CURRENT_BLOCK_STATUS", currentBlockStatus);

        Uri uri = Transfer.withId(transferResId);

        return context.getContentResolver().update(uri, cv, null, null);
    }

    /**
     * Sets the communication strategy of the row at the given uri
     *
     * @return number of rows updated
     */
    public static int setCommunicationStrategy(
            Context context,
            Uri uri,
            int communicationStrategy) {

        // Works on any uri the caller gives, writing the lower-case communication_strategy column;
        // the count returned is 0 when no row matches.
        ContentValues cv = new ContentValues();
        cv.put("communication_strategy", communicationStrategy);
        return context.getContentResolver().update(uri, cv, null, null);
    }

    public static int setFormProcessed(
            Context context,
            long id,
            String processedPath,
            String submissionEmail,
            String emailSubject,
            String ffName
    ) {

        ContentValues cv = new ContentValues();

        // FORM_PROCESSED_FILE is always written, even when null, while the email, subject and name
        // columns change only for non-null arguments and otherwise keep their stored values.
        cv.put("FORM_PROCESSED_FILE", processedPath);

        if (submissionEmail != null) {
            cv.put("FORM_SUBMISSION_EMAIL", submissionEmail);
        }

        if (emailSubject != null) {
            cv.put("FORM_EMAIL_SUBJECT", emailSubject);
        }

        if (ffName != null) {
            cv.put("FORM_FF_NAME", ffName);
        }

        Uri uri = Form2.withId(id);

        return context.getContentResolver().update(uri, cv, null, null);
    }

    /**
     * Stores one packet, Base64-encoding its payload; no row id is returned and a failed insert is
     * not reported.
     */
    public static void addPacket(Context context, DataMessage dataMessage) {
        ContentValues cv = new ContentValues();
        cv.put("THORIUM_ID", dataMessage.getThoriumId());
        cv.put("TRANSFER_ID", dataMessage.getTransferId());
        cv.put("ACK_REQUESTED", dataMessage.isAckRequested());
        cv.put("PACKET_NUMBER", dataMessage.getSequenceNumber());
        cv.put("DATA",
                Base64.encodeToString(dataMessage.getData(), Base64.NO_PADDING | Base64.NO_WRAP));
        context.getContentResolver().insert(Orphans.CONTENT_URI, cv);
    }

    /**
     * Deletes every stored packet for one transfer and returns the count.
     */
    public static int deletePacketsByTransfer(Context context, short trid) {
        return context.getContentResolver().delete(Orphans.CONTENT_URI,
                "TRANSFER_ID = ?", new String[]{String.valueOf(trid)});
    }

    /**
     * Deletes, one row at a time by id, every stored packet whose RECEIVED_DATETIME is more than
     * 48 hours older than now, and returns the total removed.
     */
    public static int deleteExpiredPackets(Context context) {
        Date now = new Date();
        int count = 0;
        Cursor c = context.getContentResolver().query(
                Orphans.CONTENT_URI,
                new String[]{"_ID", "RECEIVED_DATETIME"}, null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                long rowId = c.getLong(0);
                Date rowDate = new Date(c.getLong(1));
                // 1000 * 60 * 60 * 48 = 172,800,000 ms, which fits in an int; a packet exactly
                // that old is kept because the test is strictly greater.
                if (now.getTime() - rowDate.getTime() > (1000 * 60 * 60 * 48)) {
                    count += context.getContentResolver().delete(Orphans.withId(rowId), null, null);
                }
            }
            c.close();
        }
        return count;
    }

    /**
     * Copies the channel strategy, sender, subject, body and date when present and joins the to
     * and cc arrays into comma-separated strings.
     */
    public static ContentValues emailBundleToValues(Bundle bundle) {
        ContentValues cv = new ContentValues();

        if (bundle.containsKey("key_cm_channel_strategy_type")) {
            cv.put(
                    "CHANNEL_STRATEGY_TYPE",
                    bundle.getInt("key_cm_channel_strategy_type")
            );
        }

        if (bundle.containsKey("key_email_from")) {
            cv.put("EMAIL_FROM", bundle.getString("key_email_from"));
        }

        if (bundle.containsKey("key_email_subject")) {
            cv.put("SUBJECT", bundle.getString("key_email_subject"));
        }

        if (bundle.containsKey("key_email_body")) {
            cv.put("BODY", bundle.getString("key_email_body"));
        }

        if (bundle.containsKey("key_email_date")) {
            cv.put("EMAIL_DATE", bundle.getLong("key_email_date"));
        }

        if (bundle.containsKey("key_email_to")) {
            String[] emailTo = bundle.getStringArray("key_email_to");
            if (emailTo.length > 0) {
                // Only entries after the first are trimmed before joining, so {"a@x", " b@y "}
                // gives "a@x,b@y"; an empty array writes no EMAIL_TO.
                StringBuilder emailStrBuffer = new StringBuilder(emailTo[0]);
                for (int i = 1; i < emailTo.length; i++) {
                    emailStrBuffer.append(",");
                    emailStrBuffer.append(emailTo[i].trim());
                }
                cv.put("EMAIL_TO", emailStrBuffer.toString());
            }
        }

        if (bundle.containsKey("key_email_cc")) {
            String[] emailCC = bundle.getStringArray("key_email_cc");
            if (emailCC.length > 0) {
                StringBuilder cCbuffer = new StringBuilder(emailCC[0]);
                for (int i = 1; i < emailCC.length; i++) {
                    cCbuffer.append(",");
                    cCbuffer.append(emailCC[i].trim());
                }
                cv.put("CC", cCbuffer.toString());
            }
        }

        return cv;
    }

    /**
     * Copies each weather key that is present into its column: id, type, zone, latitude, longitude
     * and channel strategy.
     */
    public static ContentValues weatherBundleToValues(Bundle bundle) {
        ContentValues cv = new ContentValues();

        if (bundle.containsKey("key_weather_id")) {
            cv.put("REQUEST_ID", bundle.getLong("key_weather_id"));
        }

        if (bundle.containsKey("key_weather_type")) {
            cv.put("REQUEST_TYPE", bundle.getInt("key_weather_type"));
        }

        if (bundle.containsKey("key_weather_zone")) {
            cv.put("AREA_OR_ZONE", bundle.getString("key_weather_zone"));
        }

        if (bundle.containsKey("key_weather_lat")) {
            cv.put("LAT", bundle.getDouble("key_weather_lat"));
        }

        if (bundle.containsKey("key_weather_lon")) {
            cv.put("LON", bundle.getDouble("key_weather_lon"));
        }

        if (bundle.containsKey("key_cm_channel_strategy_type")) {
            cv.put("CHANNEL_STRATEGY_TYPE", bundle.getInt("key_cm_channel_strategy_type"));
        }

        return cv;
    }

    /**
     * Converts a registration bundle into ContentValues
     *
     * @param bundle  registration data
     * @param typeIn  value stored in the TID column
     * @param appName application name
     * @return ContentValues for insert to db
     */
    public static ContentValues registrationToValues(
            Bundle bundle,
            int typeIn,
            String appName
    ) {

        // Copies registration strings and the registration type when their keys are present.
        ContentValues cv = new ContentValues();

        if (bundle.containsKey("key_reg_name")) {
            cv.put("NAME", bundle.getString("key_reg_name"));
        }

        if (bundle.containsKey("key_reg_addr")) {
            cv.put("ADDRESS", bundle.getString("key_reg_addr"));
        }

        if (bundle.containsKey("key_reg_email")) {
            cv.put("EMAIL", bundle.getString("key_reg_email"));
        }

        if (bundle.containsKey("key_reg_app_version")) {
            cv.put("APP_VERSION", bundle.getString("key_reg_app_version"));
        }

        if (bundle.containsKey("key_reg_android_version")) {
            cv.put("ANDROID_VERSION", bundle.getString("key_reg_android_version"));
        }

        if (bundle.containsKey("key_reg_form_package_version")) {
            cv.put("FORM_PACKAGE_VERSION",
                    bundle.getString("key_reg_form_package_version"));
        }

        if (bundle.containsKey("key_reg_registration_type")) {
            cv.put("REGISTRATION_TYPE", bundle.getInt("key_reg_registration_type"));
        }

        if (bundle.containsKey("key_reg_app_previous_version")) {
            cv.put("PREVIOUS_VERSION",
                    bundle.getString("key_reg_app_previous_version"));
        }

        if (bundle.containsKey("key_reg_previous_code")) {
            cv.put("PREVIOUS_VERSION_CODE",
                    bundle.getString("key_reg_previous_code"));
        }

        // TID, DEV_ID and APP_NAME are written on every call; the other columns only when their
        // keys are in the bundle.
        cv.put("TID", typeIn);

        cv.put("DEV_ID", DialogUtils.getDeviceSerial());

        cv.put("APP_NAME", appName);

        return cv;
    }

    /**
     * @param cursor cursor positioned on a beacon event row
     * @return the event, or null if it is not valid
     */
    public static FaEvent cursorToBeaconEvent(Cursor cursor) {

        // Every row gets a new Location with a fixed provider name; latitude, longitude and time
        // stay unset when their columns are null.
        Location location = new Location("Thailand Fishing module");
        String eventType = "";
        String beaconCommand = "";

        int status = 0;
        long clientId = 0;
        long rowId = 0;
        if (cursor != null) {
            int col = 0;
            col = cursor.getColumnIndex("EVENT_TYPE");
            // Null text columns become empty strings and null numbers become 0, so the FaEvent
            // never receives null fields from the cursor.
            eventType = !cursor.isNull(col) ? cursor.getString(col) : "";
            col = cursor.getColumnIndex("EVENT_LATITUDE");
            if (!cursor.isNull(col)) {
                location.setLatitude(cursor.getDouble(col));
            }
            col = cursor.getColumnIndex("EVENT_LONGITUDE");
            if (!cursor.isNull(col)) {
                location.setLongitude(cursor.getDouble(col));
            }
            col = cursor.getColumnIndex("EVENT_TIMEOFFIX");
            if (!cursor.isNull(col)) {
                location.setTime(cursor.getLong(col));
            }
            col = cursor.getColumnIndex("CLIENT_ID");
            clientId = !cursor.isNull(col) ? cursor.getLong(col) : 0;

            col = cursor.getColumnIndex("BEACON_CMD_TYPE");
            beaconCommand = !cursor.isNull(col) ? cursor.getString(col) : "";

            col = cursor.getColumnIndex("STATUS");
            status = !cursor.isNull(col) ? cursor.getInt(col) : 0;

            // _ID is the row id that getBeaconEvent and setBeaconStatus select by; it is 0 when
            // the column is null.
            col = cursor.getColumnIndex("_ID");
            rowId = !cursor.isNull(col) ? cursor.getLong(col) : 0;
        }

        FaEvent beaconEvent = new FaEvent(
                eventType,
                location,
                clientId,
                beaconCommand,
                status,
                rowId
        );

        // Callers must handle null, because an event without a type is never returned.
        return beaconEvent.hasType() ? beaconEvent : null;
    }

}
