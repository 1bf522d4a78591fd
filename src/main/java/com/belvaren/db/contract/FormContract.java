/*
 * Names the form submission table, its columns and its row and report content URIs under the forms
 * authority, with the same layout as the email and weather contracts.
 */
package com.belvaren.db.contract;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

public class FormContract
{
    public static final String AUTHORITY = "com.belvaren_marlin.data.provider.forms";
    private static final Uri BASE_CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    public static class FormEntry implements BaseColumns
    {
        public static final String TABLE_NAME = "FORM_SUBMISSIONS";
        /**
         * Added with appendEncodedPath below, so the result is .../FORM_SUBMISSIONS/report as two
         * segments, not one segment holding an encoded slash.
         */
        public static final String REPORT_TABLE_PATH = "FORM_SUBMISSIONS/report";

        public static final String COLUMN_FORM_ID = "FORM_ID";
        /**
         * Only some column names carry a SUBMISSIONS_ prefix; FORM_ID, PROCESSED_FILE_PATH and
         * others do not, so take names from these constants.
         */
        public static final String COLUMN_NAME = "SUBMISSIONS_NAME";
        public static final String COLUMN_CLIENT_REQUEST_ID = "SUBMISSIONS_CLIENT_REQUEST_ID";
        public static final String COLUMN_CM_REQUEST_ID = "SUBMISSIONS_CM_REQUEST_ID";
        public static final String COLUMN_PROCESSED_FILE_PATH = "PROCESSED_FILE_PATH";
        public static final String COLUMN_ERROR_MESSAGE = "ERROR_MESSAGE";
        public static final String COLUMN_STATUS = "SUBMISSIONS_STATUS";
        public static final String COLUMN_SUBMISSION_DATE = "SUBMISSIONS_SUBMISSION_DATE";
        public static final String COLUMN_PROCESSED_STRING = "PROCESSED_STRING";
        public static final String COLUMN_DISPLAY_ARCHIVE = "DISPLAY_ARCHIVE";
        public static final String COLUMN_SEQUENCE_NUMBER = "SEQUENCE_NUMBER";
        public static final String COLUMN_CHANNEL_STRATEGY_TYPE = "CHANNEL_STRATEGY_TYPE";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE_NAME).build();
        public static final Uri REPORT_CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendEncodedPath(REPORT_TABLE_PATH).build();

        public static Uri buildUriForId(long id)
        {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }
}
