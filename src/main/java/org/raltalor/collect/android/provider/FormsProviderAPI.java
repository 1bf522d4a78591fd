package org.raltalor.collect.android.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract of the forms provider: one row per form definition file. Column names are the ones
 * Form.fromCursor and Form.toContentValues use.
 */
public final class FormsProviderAPI {
    public static final String AUTHORITY = "com.belvaren_marlin.provider.odk.forms";

    private FormsProviderAPI() {
    }

    public static final class FormsColumns implements BaseColumns {
        private FormsColumns() {
        }

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/forms");
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.odk.form";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.odk.form";
    }
}
