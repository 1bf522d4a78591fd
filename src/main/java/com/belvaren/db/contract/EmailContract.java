/*
 * Names the email table, its columns and two content URIs, one for rows and one for a report path,
 * under the email authority.
 */
package com.belvaren.db.contract;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

public class EmailContract
{
    public static final String AUTHORITY = "com.belvaren_marlin.data.provider.email";
    private static final Uri BASE_CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    public static class EmailEntry implements BaseColumns
    {
        public static final String TABLE_NAME = "EMAIL_TABLE";
        /**
         * Contains a slash, so REPORT_CONTENT_URI adds it with appendEncodedPath, which keeps the
         * slash as a separator; appendPath would encode it as %2F and give one segment.
         */
        public static final String REPORT_TABLE_PATH = "EMAIL_TABLE/report";

        public static final String COLUMN_TO = "EMAIL_TO";
        public static final String COLUMN_CC = "EMAIL_CC";
        public static final String COLUMN_FROM = "EMAIL_FROM";
        public static final String COLUMN_SUBJECT = "EMAIL_SUBJECT";
        public static final String COLUMN_BODY = "EMAIL_BODY";
        public static final String COLUMN_DATE = "EMAIL_DATE";
        public static final String COLUMN_CLIENT_ID = "CLIENT_ID";
        public static final String COLUMN_CM_ID = "CM_ID";
        public static final String COLUMN_STATUS = "EMAIL_STATUS";
        /**
         * Same column name as in FormContract and WeatherContract.
         */
        public static final String COLUMN_CHANNEL_STRATEGY_TYPE = "CHANNEL_STRATEGY_TYPE";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE_NAME).build();
        public static final Uri REPORT_CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendEncodedPath(REPORT_TABLE_PATH).build();

        /**
         * For id 12 the result is .../EMAIL_TABLE/12; the report URI has no id form here.
         */
        public static Uri buildUriForId(long id)
        {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }
}
