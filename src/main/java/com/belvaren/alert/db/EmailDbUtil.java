package com.belvaren.alert.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.belvaren.db.contract.EmailContract.EmailEntry;
import com.belvaren.contact.model.EmailMessage;

import java.util.ArrayList;

public class EmailDbUtil {

    /**
     * Returns a instance of EmailMessage matching those columns values
     * pointed by Cursor
     *
     * @param uri Uri to be queried
     */
    public static EmailMessage getEmailByUri(Context context, Uri uri) {
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        EmailMessage email;

        // The early return still runs the finally block, so the cursor is closed on the null path
        // too.
        try {
            if (cursor != null && cursor.moveToFirst())
                email = EmailMessage.fromCursor(cursor);
            else
                return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return email;
    }

    /**
     * Updates an email's column values based on a given {@link EmailMessage} object
     */
    public static int updateEmail(Context context, EmailMessage message) {
        Long emailId = message.getRowId();
        // An email without a row ID was never stored, so nothing is updated and 0 is returned.
        if(emailId == null)
            return 0;

        ContentValues values = message.toContentValues();

        return context.getContentResolver().update(
                EmailEntry.buildUriForId(emailId),
                values, null, null);
    }

    /**
     * Updates the status of all pending emails of a given client to done
     */
    public static int markSentEmailsDone(Context context, long clientId) {
        String selection = "CLIENT_ID = ? AND EMAIL_STATUS = ?";
        // Only rows of this client in status 2 move to 3, leaving the client's other emails as
        // they are.
        String[] selectionArgs = new String[] {String.valueOf(clientId), String.valueOf(2)};
        ContentValues values = new ContentValues();

        values.put("EMAIL_STATUS", 3);
        return context.getContentResolver().update(EmailEntry.CONTENT_URI, values,
                selection, selectionArgs);
    }

    /**
     * Gets all email IDs from the database.
     * Returns a list of ArrayList with the values or null value
     * if the database did not retrieve anything.
     */
    public static ArrayList<Long> getAllEmailIds(Context context) {
        Cursor cursor = null;
        ArrayList<Long> emailIds;

        try {
            cursor = context.getContentResolver().query(
                    EmailEntry.CONTENT_URI,
                    new String[]{"_id"}, null, null, null);

            // Returns null, not an empty list, when there are no rows. Blank IDs are skipped and a
            // non-numeric value makes Long.parseLong throw.
            if (cursor != null && cursor.moveToFirst()) {
                emailIds = new ArrayList<>();

                while (!cursor.isAfterLast()) {
                    String emailId = cursor.getString(0);

                    if (emailId != null && emailId.trim().length() > 0) {
                        emailIds.add(Long.parseLong(emailId));
                    }

                    cursor.moveToNext();
                }
            } else {
                emailIds = null;
            }
        } finally {
            if(cursor != null)
                cursor.close();
        }

        return emailIds;
    }

    /**
     * Gets all pending emails' client message IDs from the database.
     * Returns a list of ArrayList with the values or null value
     * if the database did not retrieve anything.
     * @return list containing all emails' client message IDs
     */
    public static ArrayList<Long> getPendingCmIds(Context context) {
        Cursor cursor = null;
        ArrayList<Long> cmIds;

        try {
            cursor = context.getContentResolver().query(EmailEntry.CONTENT_URI,
                    new String[] { "CM_ID" },
                    "EMAIL_STATUS = ?",
                    new String[]{String.valueOf(2)}, null);

            // Same contract as getAllEmailIds, limited to rows in status 2.
            if (cursor != null && cursor.moveToFirst()) {
                cmIds = new ArrayList<>();

                while (!cursor.isAfterLast()) {
                    String cmId = cursor.getString(0);

                    if (cmId != null && cmId.trim().length() > 0) {
                        cmIds.add(Long.parseLong(cmId));
                    }

                    cursor.moveToNext();
                }
            } else {
                cmIds = null;
            }
        } finally {
            if(cursor != null)
                cursor.close();
        }

        return cmIds;
    }

    /**
     * Sets the passed email to canceled and returns the number of updated rows.
     * @param emailId ID of the email to update
     */
    public static int cancelEmail(Context context, long emailId) {
        ContentValues values = new ContentValues();
        values.put("EMAIL_STATUS", 4);
        // Only a row whose status is currently 0 is changed to 4, so the call returns 0 for a
        // missing row or one in any other status.
        return context.getContentResolver().update(EmailEntry.buildUriForId(emailId), values,
                "EMAIL_STATUS = ?", new String[]{ String.valueOf(0) });
    }

    /**
     * Inserts a single email into the database into the message table
     * @param email email message
     */
    public static Uri insertEmail(Context context, EmailMessage email) {
        return context.getContentResolver().insert(EmailEntry.CONTENT_URI, email.toContentValues());
    }

    /**
     * Delete a single email from the message table based on its ID
     */
    public static int deleteEmail(Context context, long emailId) {
        return context.getContentResolver().delete(EmailEntry.buildUriForId(emailId), null, null);
    }

    /**
     * Delete all email messages from the message table
     */
    public static int deleteAllEmails(Context context) {
        return context.getContentResolver().delete(EmailEntry.CONTENT_URI, null, null);
    }

    /**
     * Returns a caption of statistics
     */
    public static String buildEmailReport(Context context) {
        int inboxReadCount = 0, inboxUnreadCount = 0, outboxSentCount = 0,
                outboxPendingCount = 0, outboxDraftsCount = 0, cancelledCount = 0;

        Cursor cursor = context.getContentResolver().query(EmailEntry.REPORT_CONTENT_URI, null, null, null, null);

        if(cursor != null) {
            if(cursor.moveToFirst()) {
                while(!cursor.isAfterLast()) {
                    // Each count is assigned, not added, so a repeated folder keeps only its last
                    // count. Folders outside 0 to 5 are ignored.
                    int folder = cursor.getInt(0);
                    int count = cursor.getInt(1);

                    // folder ID in column 0, message count in column 1
                    switch(folder) {
                        case 0:
                            inboxUnreadCount = count;
                            break;

                        case 4:
                            inboxReadCount = count;
                            break;

                        case 3:
                            outboxSentCount = count;
                            break;

                        case 2:
                            outboxPendingCount = count;
                            break;

                        case 1:
                            outboxDraftsCount = count;
                            break;

                        case 5:
                            cancelledCount = count;
                            break;
                    }

                    cursor.moveToNext();
                }
            }

            cursor.close();
        }

        // Example: rows (0, 2) and (4, 5) give Unread 2, Read 5 and a total of 7.
        int totalMessages = inboxReadCount + inboxUnreadCount + outboxDraftsCount
                + outboxPendingCount + outboxSentCount + cancelledCount;

        StringBuilder builder = new StringBuilder();

        builder.append("Email Report").append("\n" + "\n")
                .append("\tTotal Emails: ").append(totalMessages).append("\n")
                .append("\tInbox:").append("\n")
                .append("\t\tRead: ").append(inboxReadCount).append("\n")
                .append("\t\tUnread ").append(inboxUnreadCount).append("\n")
                .append("\tOutbox:").append("\n")
                .append("\t\tSent: ").append(outboxSentCount).append("\n")
                .append("\t\tPending: ").append(outboxPendingCount).append("\n")
                .append("\tDrafts: ").append(outboxDraftsCount).append("\n")
                .append("\tCancelled: ").append(cancelledCount)
                .append("\n" + "\n");

        return builder.toString();
    }

    /**
     * Updates the status column including the message column if it is present in
     * all email entries corresponding to an email client
     *
     * @param status new status to set
     */
    public static int updateEmailStatus(Context context, long clientId, Long clientMsgId, int status)
    {
        ContentValues values = new ContentValues();
        values.put("EMAIL_STATUS", status);

        // A null clientMsgId leaves the stored CM_ID unchanged.
        if(clientMsgId != null)
            values.put("CM_ID", clientMsgId);

        String selection = "CLIENT_ID = ?";

        // Every email of the client gets the new status, whatever its current status is.
        return context.getContentResolver().update(EmailEntry.CONTENT_URI, values,
                selection, new String[]{ String.valueOf(clientId) });
    }

    /**
     * Clears all row data in the email message table
     */
    public static void clearEmails(Context context) {
        context.getContentResolver().delete(EmailEntry.CONTENT_URI, null, null);
    }

    /**
     * Assigns an email to a client
     */
    public static int assignEmailToClient(Context context, long emailId, long clientCmId) {
        ContentValues values = new ContentValues();
        values.put("CLIENT_ID", clientCmId);
        values.put("EMAIL_STATUS", 2);

        // The email is assigned only while its status is 1, moving it to 2. Returns 0 if the ID
        // does not exist or the email already left status 1.
        int affectedRows = context.getContentResolver().update(EmailEntry.CONTENT_URI, values,
                "_id = ? AND EMAIL_STATUS = ?",
                new String[]{String.valueOf(emailId), String.valueOf(1)});

        return affectedRows;
    }
}
