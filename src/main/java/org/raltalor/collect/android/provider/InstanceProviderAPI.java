package org.raltalor.collect.android.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract of the instances provider: one row per filled-in form (draft, template, complete or
 * submitted). Column names are the ones Instance declares.
 */
public final class InstanceProviderAPI {
    public static final String AUTHORITY = "com.belvaren_marlin.provider.odk.instances";

    private InstanceProviderAPI() {
    }

    public static final class InstanceColumns implements BaseColumns {
        private InstanceColumns() {
        }

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/instances");
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.odk.instance";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.odk.instance";
    }
}
