package com.belvaren.logs.upload;

import android.net.Uri;
import android.provider.BaseColumns;

public class LogContract {

   public static final String  AUTHORITY = "com.belvaren_marlin.log.provider";
    /**
     * Kept private; callers build on LogTable.CONTENT_URI instead.
     */
    private static final Uri    CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    private LogContract() {

    }

    public static class LogTable implements BaseColumns {
        public static final String TABLE_NAME   = "LOG_TABLE";
        public static final String COLUMN_TAG   = "TAG";
        public static final String COLUMN_MESSAGE   = "MESSAGE";
        public static final String COLUMN_TIMESTAMP = "TIMESTAMP";
        public static final String COLUMN_LEVEL     = "LEVEL";
        public static final Uri CONTENT_URI         = LogContract.CONTENT_URI.buildUpon().appendPath(TABLE_NAME).build();
    }
}
