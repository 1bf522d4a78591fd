/*
 * Names the contact table, its columns and its content URI for a provider under the contact
 * authority.
 */
package com.belvaren.db.contract;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

public class ContactContract
{
    public static final String AUTHORITY = "com.belvaren_marlin.data.provider.contact";
    private static final Uri BASE_CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * _ID and _COUNT come from BaseColumns.
     */
    public static class ContactEntry implements BaseColumns
    {
        public static final String TABLE_NAME = "CONTACT";

        public static final String COLUMN_NAME = "NAME";
        public static final String COLUMN_EMAIL = "EMAIL";
        public static final String COLUMN_PHONE_NUMBER = "PHONE_NUMBER";
        public static final String COLUMN_EMERGENCY_CONTACT = "EMERGENCY_CONTACT";
        public static final String COLUMN_QUICK_ALERT_CONTACT = "QUICK_ALERT_CONTACT";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE_NAME).build();

        /**
         * Appends the row id as the last path segment; for id 7 the result is .../CONTACT/7.
         */
        public static Uri buildUriForId(long id)
        {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }
}
