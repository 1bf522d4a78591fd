/*
 * Static helpers that read and write three tables through the ContentResolver: alert start rows
 * (AlertStartColumns), follow-up message rows (AlertEndCancelColumns) and alert types
 * (AlertTypeColumns). A message row points at its start row through ALERT_START_REF, which holds
 * the start row's _id. Writes build a ContentValues and target either one row by its _id URI or
 * every row whose CLIENT_ID matches. Reads turn start rows into an Alert with Alert.fromCursor and
 * message rows with alertFromCursor, and keep no state between calls. Helpers such as
 * setCmIdByType and updateStatusByType pick the table from the message type: 0 means the start
 * table, anything else the message table.
 */
package com.belvaren.alert.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.belvaren.contact.model.Alert;
import com.belvaren.contact.model.AlertType;
import com.belvaren.contact.model.VesselLocation;
import com.belvaren.alert.AlertContract;
import com.belvaren.alert.AlertContract.AlertEndCancelColumns;
import com.belvaren.alert.AlertContract.AlertStartColumns;
import com.belvaren.alert.AlertContract.AlertTypeColumns;
import com.belvaren_marlin.R;

import java.util.ArrayList;

/**
 * Basic database operations for the alert, alert message and alert type
 * tables.
 */

public class AlertDb {

    /**
     * Inserts an unlocked type with CATEGORY 3, so user-added types stay apart from the locked
     * defaults, which use categories 1 and 2. Returns whatever URI the provider reports for the
     * new row.
     */
    public static Uri addAlertType(Context context, String type) {
        ContentValues cv = new ContentValues();
        cv.put("TYPE", type);
        cv.put("LOCKED", 0);
        cv.put("CATEGORY", 3);
        return context.getContentResolver().insert(AlertContract.AlertTypeColumns.CONTENT_URI, cv);
    }

    /**
     * alertId is an _id in the type table. Only the first row is read, and null comes back when
     * the cursor is null or empty. The finally block closes the cursor on every path.
     */
    public static AlertType getAlertType(Context context, int alertId) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    AlertContract.AlertTypeColumns.uriForId(alertId),
                    null, null, null, null);
            AlertType alert = null;
            if (cursor != null && cursor.moveToFirst())
                alert = alertTypeFromCursor(cursor);
            return alert;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Targets one start row by _id. CM_ID is written only when messageCode is positive, so passing
     * 0 keeps any stored value. ALERT_STATUS becomes 5 and the send date becomes the current
     * wall-clock time in milliseconds. Returns the number of rows changed.
     */
    public static int markAlertSent(Context context, long alertRowId, long messageCode) {
        ContentValues cv = new ContentValues();
        if (messageCode > 0)
            cv.put("CM_ID", messageCode);
        cv.put("ALERT_STATUS", 5);
        cv.put("DATE_SENT_TO_SATELLITE",
                System.currentTimeMillis());
        return context.getContentResolver().
                update(AlertContract.AlertStartColumns.uriForId(alertRowId),
                        cv, null, null);
    }

    public static Alert getAlertByStartRef(Context context, long refId) {
        Cursor cursor = null;
        try {
            // refId is a long concatenated straight into the selection, so it compares as a
            // number. The sort order is null, so the row order is whatever the provider returns.
            cursor = context.getContentResolver().query(AlertContract.AlertEndCancelColumns.CONTENT_URI,
                    null, "ALERT_START_REF = " + refId, null, null);
            Alert alert = null;
            Alert a;
            if (cursor != null) {
                // Every matching message row is read and the last one wins. Example: ref 7 has
                // messages A and B returned in that order, so B is returned.
                while (cursor.moveToNext()) {
                    a = alertFromCursor(cursor);
                    if (a != null) {
                        alert = a;
                    }
                }
            }
            return alert;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Counts start rows with status 1, 2 or 3 using the cursor's row count. Returns 0 when the
     * resolver gives a null cursor.
     */
    public static int countPendingAlerts(Context context) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    AlertStartColumns.CONTENT_URI,
                    null,
                    "ALERT_STATUS = ? OR ALERT_STATUS = ? OR ALERT_STATUS = ?",
                    new String[]{
                            String.valueOf(1),
                            String.valueOf(2),
                            String.valueOf(3)
                    },
                    null);
            int count = 0;
            if (cursor != null) {
                count = cursor.getCount();
            }
            return count;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Walks every start row with status 1, 2 or 3 and looks for message rows whose ALERT_START_REF
     * equals that row's _id. It returns true at the first start row with none. Example: pending
     * rows 4 and 9, with a message only for 4, gives true once row 9 is reached. It returns false
     * when nothing is pending or every pending row has a message.
     */
    public static boolean hasPendingAlertWithoutMessage(Context context) {
        Cursor cursor = null;
        Cursor alertPendingCursor = null;
        try {
            alertPendingCursor = context.getContentResolver().query(
                    AlertStartColumns.CONTENT_URI,
                    null,
                    "ALERT_STATUS = ? OR ALERT_STATUS = ? OR ALERT_STATUS = ?",
                    new String[]{
                            String.valueOf(1),
                            String.valueOf(2),
                            String.valueOf(3)
                    },
                    null);
            if (alertPendingCursor != null
                    && alertPendingCursor.moveToFirst()
                    && alertPendingCursor.getCount() > 0) {
                do {
                    int alertClientId = alertPendingCursor.getInt(alertPendingCursor.getColumnIndex("_id"));
                    // Closes the previous row's message cursor before the next query, so only one
                    // is open at a time. The finally block closes the last one.
                    if (cursor != null) {
                        cursor.close();
                    }
                    cursor = context.getContentResolver().query(
                            AlertContract.AlertEndCancelColumns.CONTENT_URI,
                            null,
                            "ALERT_START_REF = ?",
                            new String[]{
                                    String.valueOf(alertClientId)
                            },
                            null);
                    // A null message cursor is treated the same as no message.
                    if (cursor == null || cursor.getCount() == 0) {
                        return true;
                    }
                } while (alertPendingCursor.moveToNext());
            }
            return false;
        } finally {
            if (alertPendingCursor != null)
                alertPendingCursor.close();
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Seeds the types through the provider. It writes one locked "other" type in category 1, then
     * one locked category-2 row per string resource id among the TYPE_RESOURCE_IDS keys. Nothing
     * checks for existing rows, so a second call inserts every default again.
     */
    public static void insertDefaultAlertTypes(Context context) {
        ContentValues cv = new ContentValues();
        cv.put("TYPE",
                context.getString(R.string.alert_type_other));
        cv.put("LOCKED", 1);
        cv.put("CATEGORY", 1);
        context.getContentResolver().insert(AlertContract.AlertTypeColumns.CONTENT_URI, cv);
        for (Integer typeString : AlertType.TYPE_RESOURCE_IDS.keySet()) {
            // The same ContentValues is reused, so clearing it keeps keys from the previous row
            // out of this one.
            cv.clear();
            cv.put("TYPE",
                    context.getString(typeString));
            cv.put("LOCKED", 1);
            cv.put("CATEGORY", 2);
            context.getContentResolver().insert(AlertContract.AlertTypeColumns.CONTENT_URI, cv);
        }
    }

    /**
     * Runs three start-table queries, all limited to MESSAGE_TYPE 0, and merges them in a fixed
     * order: status 1 or 2, then 6, then 3. The result is never null because a new MergeCursor is
     * always returned. Closing it closes the parts, so the caller must close it.
     */
    @NonNull
    private static Cursor getPendingAlertsCursor(Context context) {
        final Cursor newAlertsCursor = context.getContentResolver().query(
                AlertStartColumns.CONTENT_URI,
                null,
                "(ALERT_STATUS = ? OR ALERT_STATUS = ?) AND MESSAGE_TYPE = ?",
                new String[]{
                        String.valueOf(1)
                        , String.valueOf(2)
                        , String.valueOf(0)
                },
                null);
        final Cursor alertsToSendConfirmCursor = context.getContentResolver().query(
                AlertStartColumns.CONTENT_URI,
                null,
                "ALERT_STATUS = ? AND MESSAGE_TYPE = ?",
                new String[]{
                        String.valueOf(6)
                        , String.valueOf(0)
                },
                null);
        final Cursor endedAlertsCursor = context.getContentResolver().query(
                AlertStartColumns.CONTENT_URI,
                null,
                "ALERT_STATUS = ? AND MESSAGE_TYPE = ?",
                new String[]{
                        String.valueOf(3)
                        , String.valueOf(0)
                },
                null);
        return new MergeCursor(new Cursor[]{newAlertsCursor, alertsToSendConfirmCursor, endedAlertsCursor});
    }

    /**
     * Reads TYPE, LOCKED and CATEGORY from the row the cursor is currently on, so the caller must
     * have moved it onto a row first. The row _id is not copied into the AlertType.
     */
    private static AlertType alertTypeFromCursor(Cursor cursor) {
        if (cursor != null) {
            return new AlertType(cursor.getString(cursor.getColumnIndex("TYPE")),
                    cursor.getInt(cursor.getColumnIndex("LOCKED")),
                    cursor.getInt(cursor.getColumnIndex("CATEGORY")));
        }
        return null;
    }

    /**
     * Changes only TYPE on the row with this _id. This method does not look at LOCKED, so it sends
     * the update for locked default types too.
     */
    public static int renameAlertType(Context context, String type, long rowId) {
        ContentValues cv = new ContentValues();
        cv.put("TYPE", type);
        return context.getContentResolver().update(
                AlertTypeColumns.uriForId(rowId), cv, null, null
        );
    }

    /**
     * Collects CM_ID values with status 0, 1 or 2 from both tables, start rows first. Both queries
     * run before the try block, and the finally block closes both. Example: start rows with CM_ID
     * "12" and NULL plus a message row with "30" give [12, 30].
     */
    public static ArrayList<Long> getPendingCmIds(Context context) {
        Cursor cursor = context.getContentResolver().query(
                AlertStartColumns.CONTENT_URI,
                new String[]{"CM_ID"},
                "ALERT_STATUS = ? OR ALERT_STATUS = ? OR ALERT_STATUS = ?",
                new String[]{
                        String.valueOf(0)
                        , String.valueOf(1)
                        , String.valueOf(2)
                },
                null
        );
        Cursor messageCursor = context.getContentResolver().query(
                AlertEndCancelColumns.CONTENT_URI,
                new String[]{"CM_ID"},
                "ALERT_STATUS = ? OR ALERT_STATUS = ? OR ALERT_STATUS = ?",
                new String[]{
                        String.valueOf(0)
                        , String.valueOf(1)
                        , String.valueOf(2)
                },
                null
        );
        boolean found = false;
        ArrayList<Long> ids;
        try {
            ids = new ArrayList<>();
            if (cursor != null && cursor.moveToFirst()) {
                found = true;
                while (!cursor.isAfterLast()) {
                    // CM_ID is read as a string so that NULL or blank values can be skipped before
                    // parsing. Long.parseLong throws NumberFormatException on non-numeric text.
                    String cm_id = cursor.getString(0);
                    if (cm_id != null && cm_id.trim().length() > 0) {
                        ids.add(Long.parseLong(cm_id));
                    }
                    cursor.moveToNext();
                }
            }
            if (messageCursor != null && messageCursor.moveToFirst()) {
                found = true;
                while (!messageCursor.isAfterLast()) {
                    String cm_id = messageCursor.getString(0);
                    if (cm_id != null && cm_id.trim().length() > 0) {
                        ids.add(Long.parseLong(cm_id));
                    }
                    messageCursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null)
                cursor.close();
            if (messageCursor != null)
                messageCursor.close();
        }
        // found separates two cases. If neither cursor has any row, the result is null. If rows
        // exist but every CM_ID is blank, the result is an empty list.
        if (found) {
            return ids;
        }
        return null;
    }

    public static Alert getLatestAlert(Context context) {
        Cursor cursor = null;
        try {
            // Fetch the latest non-silent alert
            cursor = context.getContentResolver().query(AlertStartColumns.CONTENT_URI,
                    null,
                    "SILENT_ALERT = 0 AND MESSAGE_TYPE = 0",
                    null,
                    "_id DESC LIMIT 1");
            // The sort string carries "LIMIT 1" after "_id DESC", so at most the newest matching
            // start row comes back. The count check returns null unless exactly one row is
            // present.
            if (cursor != null && cursor.getCount() == 1 && cursor.moveToFirst()) {
                return Alert.fromCursor(cursor);
            }
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Matches message rows by CLIENT_ID rather than _id. If several rows share the id, the last
     * one returned wins, and null means no match.
     */
    public static Alert getMessageByClientId(Context context, long id) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    AlertEndCancelColumns.CONTENT_URI,
                    null,
                    "CLIENT_ID = ?",
                    new String[]{String.valueOf(id)},
                    null);
            Alert alert = null;
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    final Alert a = alertFromCursor(cursor);
                    if (a != null) {
                        alert = a;
                    }
                }
            }
            return alert;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * alertId is the type row's _id. Returns how many rows were deleted, 0 when none matched.
     */
    public static int deleteAlertType(Context context, int alertId) {
        return context.getContentResolver().delete(
                AlertTypeColumns.uriForId(alertId), null, null);
    }

    /**
     * Deletes every type row whose TYPE equals the name exactly, including duplicates left by
     * repeated default seeding.
     */
    public static int deleteAlertTypeByName(@NonNull Context context, @NonNull String alertType) {
        return context.getContentResolver().delete(AlertTypeColumns.CONTENT_URI, "TYPE = ?",
                new String[]{alertType});
    }

    /**
     * Writes a new start row. DATE_SENT_TO_SATELLITE is set only when positive, otherwise the
     * table default stays. CLIENT_ID and CM_ID are not written here; setAlertClientId and
     * updateAlertCmIdAndStatus fill them in later.
     */
    public static Uri insertAlert(Context context, Alert alert) {
        ContentValues cv = new ContentValues();
        cv.put("MESSAGE_TYPE", alert.getMessageType());
        cv.put("ALERT_TYPE", alert.getAlertType());
        cv.put("CONTACT_NAME", alert.getContactName());
        cv.put("EMAIL_TO", alert.getEmailToText());
        cv.put("PHONE_TO", alert.getPhoneToText());
        if (alert.getSentToSatelliteDate() > 0) {
            cv.put("DATE_SENT_TO_SATELLITE", alert.getSentToSatelliteDate());
        }
        cv.put("LATITUDE", alert.getLatitude());
        cv.put("LONGITUDE", alert.getLongitude());
        cv.put("SILENT_ALERT", alert.getSilentAlert());
        cv.put("ALERT_STATUS", alert.getAlertStatus());
        return context.getContentResolver().insert(AlertStartColumns.CONTENT_URI, cv);
    }

    /**
     * Writes a new message row linked to its start row through ALERT_START_REF, taken from
     * alert.getStartRefId(). It has no contact or recipient columns, unlike insertAlert.
     */
    public static Uri insertAlertMessage(Context context, Alert alert) {
        ContentValues cv = new ContentValues();
        cv.put("ALERT_START_REF", alert.getStartRefId());
        cv.put("MESSAGE_TYPE", alert.getMessageType());
        if (alert.getSentToSatelliteDate() > 0) {
            cv.put("DATE_SENT_TO_SATELLITE", alert.getSentToSatelliteDate());
        }
        cv.put("LATITUDE", alert.getLatitude());
        cv.put("LONGITUDE", alert.getLongitude());
        cv.put("SILENT_ALERT", alert.getSilentAlert());
        cv.put("ALERT_STATUS", alert.getAlertStatus());
        return context.getContentResolver().insert(AlertEndCancelColumns.CONTENT_URI, cv);
    }

    /**
     * Matches on CLIENT_ID, so every message row sharing that client id gets the new CM_ID.
     * Returns the count of updated rows.
     */
    private static int setMessageCmId(Context context, long clientId, long cmId) {
        ContentValues cv = new ContentValues();
        cv.put("CM_ID", cmId);
        return context.getContentResolver().update(
                AlertEndCancelColumns.CONTENT_URI,
                cv,
                "CLIENT_ID = ?",
                new String[]{String.valueOf(clientId)}
        );
    }

    /**
     * Same as setMessageCmId, but on the start table.
     */
    private static int setAlertCmId(Context context, long clientId, long cmId) {
        ContentValues cv = new ContentValues();
        cv.put("CM_ID", cmId);
        return context.getContentResolver().update(
                AlertStartColumns.CONTENT_URI,
                cv,
                "CLIENT_ID = ?",
                new String[]{String.valueOf(clientId)}
        );
    }

    /**
     * clientId is used as the _id in the message-table URI; it is not matched against the
     * CLIENT_ID column. The location's timestamp goes into DATE_SENT_TO_SATELLITE along with
     * latitude and longitude.
     */
    public static int updateAlertLocation(Context ctx, Long clientId, VesselLocation messageLocation)
    {
        ContentValues cv = new ContentValues();
        cv.put("DATE_SENT_TO_SATELLITE", messageLocation.getTimestamp());
        cv.put("LATITUDE", messageLocation.getLatitude());
        cv.put("LONGITUDE", messageLocation.getLongitude());
        return ctx.getContentResolver().update(
                AlertEndCancelColumns.uriForId(clientId), cv, null, null
        );
    }

    /**
     * Finds the start row by CLIENT_ID, then inserts a message Alert of type 2 built from that
     * row's _id and silent flag. Returns null, and inserts nothing, when no start row has that
     * CLIENT_ID.
     */
    public static Uri insertMessageForAlert(Context context, long clientId) {
        Alert alert = getAlertByClientId(context, clientId);
        if (alert != null) {
            return insertAlertMessage(context, new Alert(2, alert.getRowId(), "", "", alert.getSilentAlert(), 0));
        }
        return null;
    }

    /**
     * Sets ALERT_STATUS to 4 on the start row with this _id.
     */
    public static int setAlertStatusFour(Context context, Long id) {
        ContentValues cv = new ContentValues();
        cv.put("ALERT_STATUS", 4);
        return context.getContentResolver().update(
                AlertStartColumns.uriForId(id), cv, null, null
        );
    }

    /**
     * Despite the name, this writes timestamp, latitude and longitude to the start-table row whose
     * _id is id.
     */
    public static int updateMessageLocation(Context context, Long id, VesselLocation location) {
        ContentValues cv = new ContentValues();
        cv.put("DATE_SENT_TO_SATELLITE", location.getTimestamp());
        cv.put("LATITUDE", location.getLatitude());
        cv.put("LONGITUDE", location.getLongitude());
        return context.getContentResolver().update(
                AlertStartColumns.uriForId(id), cv, null, null
        );
    }

    /**
     * Accepts any URI and maps the rows with the message-row layout from alertFromCursor. If
     * several rows come back, the last one wins.
     */
    public static Alert getMessageByUri(Context context, Uri alertUri) {
        Cursor cursor = null;
        Alert alert = null;
        try {
            cursor = context.getContentResolver().query(
                    alertUri,
                    null,
                    null,
                    null,
                    null
            );
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    final Alert a = alertFromCursor(cursor);
                    if (a != null) {
                        alert = a;
                    }
                }
            }
            return alert;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Looks up one start row by _id and uses only the first row. Returns null for a null or empty
     * cursor.
     */
    public static Alert getAlertById(Context context, long id) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    AlertStartColumns.uriForId(id),
                    null,
                    null,
                    null,
                    null);
            Alert alert;
            if (cursor != null && cursor.moveToFirst()) {
                alert = Alert.fromCursor(cursor);
            } else {
                alert = null;
            }
            return alert;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Sets ALERT_STATUS to 7 on the start row with this _id.
     */
    public static int setAlertStatusSeven(Context context, Long id) {
        ContentValues cv = new ContentValues();
        cv.put("ALERT_STATUS", 7);
        return context.getContentResolver().update(
                AlertStartColumns.uriForId(id), cv, null, null
        );
    }

    /**
     * alertId is compared with CLIENT_ID, not _id. Each matching row overwrites the previous
     * result, so the last one wins.
     */
    public static Alert getAlertByClientId(Context context, long alertId) {
        Cursor cursor = null;
        Alert alert = null;
        try {
            cursor = context.getContentResolver().query(
                    AlertStartColumns.CONTENT_URI,
                    null,
                    "CLIENT_ID = ?",
                    new String[]{String.valueOf(alertId)},
                    null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    alert = Alert.fromCursor(cursor);
                }
            }
            return alert;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Maps only the first row with the start-row layout of Alert.fromCursor, whichever table the
     * URI points to.
     */
    public static Alert getAlertByUri(Context context, Uri uri) {
        Cursor cursor = null;
        Alert alert = null;
        try {
            cursor = context.getContentResolver().query(
                    uri,
                    null,
                    null,
                    null,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                alert = Alert.fromCursor(cursor);
            }
            return alert;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * clientId here is the message row's _id used in the URI, and messageClientId is the value
     * stored in its CLIENT_ID.
     */
    public static int setMessageClientId(Context context, long clientId, long messageClientId) {
        ContentValues cv = new ContentValues();
        cv.put("CLIENT_ID", messageClientId);
        return context.getContentResolver().update(
                AlertEndCancelColumns.uriForId(clientId), cv, null, null
        );
    }

    /**
     * A null cmId leaves CM_ID untouched, while the status is always written. Rows are matched by
     * CLIENT_ID.
     */
    public static int updateAlertCmIdAndStatus(Context context, long clientId, Long cmId, int status) {
        ContentValues cv = new ContentValues();
        if (cmId != null) {
            cv.put("CM_ID", cmId);
        }
        cv.put("ALERT_STATUS", status);
        return context.getContentResolver().update(
                AlertStartColumns.CONTENT_URI,
                cv,
                "CLIENT_ID = ?",
                new String[]{String.valueOf(clientId)}
        );
    }

    /**
     * Builds an Alert from the message-row columns. Every caller queries with a null projection,
     * so all the named columns are present. CLIENT_ID and CM_ID are copied only when positive, so
     * a stored 0 leaves those fields unset on the Alert.
     */
    private static Alert alertFromCursor(Cursor cursor) {
        Alert alert = null;
        if (cursor != null) {
            alert = new Alert(cursor.getInt(cursor.getColumnIndex("MESSAGE_TYPE")),
                    cursor.getLong(cursor.getColumnIndex("ALERT_START_REF")),
                    cursor.getLong(cursor.getColumnIndex("DATE_SENT_TO_SATELLITE")),
                    cursor.getLong(cursor.getColumnIndex("DATE_RECEIVED_BE_ACK")),
                    cursor.getString(cursor.getColumnIndex("LATITUDE")),
                    cursor.getString(cursor.getColumnIndex("LONGITUDE")),
                    cursor.getInt(cursor.getColumnIndex("SILENT_ALERT")),
                    cursor.getInt(cursor.getColumnIndex("ALERT_STATUS")));
            alert.setRowId(cursor.getLong(cursor.getColumnIndex("_id")));
            long clientId = cursor.getLong(cursor.getColumnIndex("CLIENT_ID"));
            if (clientId > 0) {
                alert.setClientId(clientId);
            }
            long cmId = cursor.getLong(cursor.getColumnIndex("CM_ID"));
            if (cmId > 0) {
                alert.setCmId(cmId);
            }
        }
        return alert;
    }

    /**
     * The ack date is put into the values only when non-null. Rows are matched by CLIENT_ID in the
     * message table.
     */
    public static int updateMessageAckDate(Context context, long clientId, Long ackDate) {
        ContentValues cv = new ContentValues();
        if (ackDate != null) {
            cv.put("DATE_RECEIVED_BE_ACK", ackDate);
        }
        return context.getContentResolver().update(
                AlertEndCancelColumns.CONTENT_URI,
                cv,
                "CLIENT_ID = ?",
                new String[]{String.valueOf(clientId)}
        );
    }

    /**
     * Deletes every row in the message table, then the start table, then the type table. The
     * default types are removed too, so they need to be inserted again afterwards.
     */
    public static void clearAllTables(Context context) {
        final ContentResolver contentResolver = context.getContentResolver();
        contentResolver.delete(AlertEndCancelColumns.CONTENT_URI, null, null);
        contentResolver.delete(AlertStartColumns.CONTENT_URI, null, null);
        contentResolver.delete(AlertTypeColumns.CONTENT_URI, null, null);
    }

    /**
     * id is the start row's _id in the URI, and clientId is the value stored in its CLIENT_ID
     * column.
     */
    public static int setAlertClientId(Context context, long id, long clientId) {
        ContentValues cv = new ContentValues();
        cv.put("CLIENT_ID", clientId);
        return context.getContentResolver().update(
                AlertStartColumns.uriForId(id), cv, null, null
        );
    }

    /**
     * A type of 0 updates the start table; any other value updates the message table. Both match
     * rows by CLIENT_ID.
     */
    public static void setCmIdByType(Context context, int type, long clientId, long cmId) {
        if (type == 0) {
            setAlertCmId(context, clientId, cmId);
        } else {
            setMessageCmId(context, clientId, cmId);
        }
    }

    /**
     * Does nothing for a null alert. cmId is a primitive long that gets boxed, so it is never null
     * and CM_ID is always written, even when it is 0. alertId is matched against CLIENT_ID in the
     * table chosen by the alert's message type.
     */
    public static void updateStatusByType(Context mContext, Alert alert, long alertId, long cmId, int status) {
        if (alert != null) {
            if (alert.getMessageType() == 0) {
                updateAlertCmIdAndStatus(mContext, alertId, cmId, status);
            } else {
                updateMessageCmIdAndStatus(mContext, alertId, cmId, status);
            }
        }
    }

    /**
     * Message-table counterpart of updateAlertCmIdAndStatus: a null cmId keeps the stored CM_ID,
     * and rows are matched by CLIENT_ID.
     */
    public static int updateMessageCmIdAndStatus(Context ctx, long clientId, Long cmId, int status) {
        ContentValues cv = new ContentValues();
        if (cmId != null) {
            cv.put("CM_ID", cmId);
        }
        cv.put("ALERT_STATUS", status);
        return ctx.getContentResolver().update(
                AlertEndCancelColumns.CONTENT_URI,
                cv,
                "CLIENT_ID = ?",
                new String[]{String.valueOf(clientId)}
        );
    }

    /**
     * Start-table counterpart of updateMessageAckDate. The date is written only when non-null, and
     * rows are matched by CLIENT_ID.
     */
    public static int setAlertAckDate(Context context, long clientId, Long ackDate) {
        ContentValues cv = new ContentValues();
        if (ackDate != null) {
            cv.put("DATE_RECEIVED_BE_ACK", ackDate);
        }
        return context.getContentResolver().update(
                AlertStartColumns.CONTENT_URI,
                cv,
                "CLIENT_ID = ?",
                new String[]{String.valueOf(clientId)}
        );
    }

    /**
     * Never returns null; with no rows the list is simply empty. The list follows the merged
     * cursor's order: status 1 or 2 first, then 6, then 3.
     */
    public static ArrayList<Alert> getPendingAlerts(Context context) {
        ArrayList<Alert> alerts = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = getPendingAlertsCursor(context);
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    alerts.add(Alert.fromCursor(cursor));
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return alerts;
    }

    /**
     * Inserts the same default rows as insertDefaultAlertTypes, but directly into the "ALERT_TYPE"
     * table of the given SQLiteDatabase instead of through the ContentResolver. That makes it
     * usable wherever only a database handle is available.
     */
    public static void insertDefaultAlertTypesIntoDatabase(Context context, @NonNull SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        cv.put("TYPE",
                context.getString(R.string.alert_type_other));
        cv.put("LOCKED", 1);
        cv.put("CATEGORY", 1);
        db.insert("ALERT_TYPE", null, cv);
        for (Integer typeString : AlertType.TYPE_RESOURCE_IDS.keySet()) {
            cv.clear();
            cv.put("TYPE",
                    context.getString(typeString));
            cv.put("LOCKED", 1);
            cv.put("CATEGORY", 2);
            db.insert("ALERT_TYPE", null, cv);
        }
    }
}
