/*
 * Defines the names shared by the Argos database and its content provider: database name and
 * version, provider authority, and for each table a nested holder with the table name, its columns
 * and a content URI. Every holder implements BaseColumns, so the _ID column is the row id the
 * provider uses for row URIs. Each table name is also the path segment the provider reads to pick
 * the table, so renaming one changes both the SQL table and its URIs. The holders have private
 * constructors and only hold constants.
 */
package com.belvaren.map.argos.data;

import android.net.Uri;
import android.provider.BaseColumns;

public final class ArgosContract {

    public static final String DATABASE_NAME = "ARGOS_DB";
    public static final int DATABASE_VERSION = 1;

    /**
     * The provider's matcher registers its paths under this authority and every content URI here
     * is built on it, so all three must agree.
     */
    public static final String AUTHORITY = "com.belvaren_marlin.data.provider.argos";

    private static final String CONTENT_SCHEME = "content";
    private static final Uri BASE_URI = new Uri.Builder()
            .scheme(CONTENT_SCHEME)
            .authority(AUTHORITY)
            .build();

    public static class AccountColumns implements BaseColumns {

        /**
         * Used as the SQL table and as the first path segment, so CONTENT_URI plus /5 addresses
         * the ACCOUNT row whose _ID is 5.
         */
        public static final String TABLE_NAME = "ACCOUNT";

        public static final String COLUMN_NAME = "NAME";
        public static final String COLUMN_USERNAME = "USERNAME";
        public static final String COLUMN_PASSWORD = "PASSWORD";

        /**
         * Built with withAppendedPath, so the table name becomes a single path segment after the
         * authority.
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, TABLE_NAME);

        private AccountColumns() {}
    }

    public static class TransmitterColumns implements BaseColumns {

        public static final String TABLE_NAME = "TRANSMITTER";

        public static final String COLUMN_ARGOS_ID = "ARGOS_ID";
        public static final String COLUMN_NAME = "NAME";
        public static final String COLUMN_COLOR = "COLOR";

        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, TABLE_NAME);

        private TransmitterColumns() {}
    }

    public static class SyncAccountColumns implements BaseColumns {

        public static final String TABLE_NAME = "SYNC_ACCOUNT";

        /**
         * Unlike SYNC_TRANSMITTERS, this sync table has an ACCOUNT_ID column alongside the sync
         * dates, status, message, sizes and channel.
         */
        public static final String COLUMN_ACCOUNT_ID = "ACCOUNT_ID";
        public static final String COLUMN_START_SYNC_DATE = "START_SYNC_DATE";
        public static final String COLUMN_END_SYNC_DATE = "END_SYNC_DATE";
        public static final String COLUMN_SYNC_STATUS = "SYNC_STATUS";
        public static final String COLUMN_SYNC_MESSAGE = "SYNC_MESSAGE";
        public static final String COLUMN_REQUEST_SIZE = "REQUEST_SIZE";
        public static final String COLUMN_RESPONSE_SIZE = "RESPONSE_SIZE";
        public static final String COLUMN_CHANNEL = "CHANNEL";

        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, TABLE_NAME);

        private SyncAccountColumns() {}
    }

    public static class AccountTransmitterColumns implements BaseColumns {

        /**
         * Holds only an account id and a transmitter id column besides _ID.
         */
        public static final String TABLE_NAME = "ACCOUNT_TRANSMITTER";

        public static final String COLUMN_ACCOUNT_ID = "ACCOUNT_ID";
        public static final String COLUMN_TRANSMITTER_ID = "TRANSMITTER_ID";

        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, TABLE_NAME);

        private AccountTransmitterColumns() {}
    }

    public static class SyncTransmittersColumns implements BaseColumns {

        public static final String TABLE_NAME = "SYNC_TRANSMITTERS";

        public static final String COLUMN_START_SYNC_DATE = "START_SYNC_DATE";
        public static final String COLUMN_END_SYNC_DATE = "END_SYNC_DATE";
        public static final String COLUMN_SYNC_STATUS = "SYNC_STATUS";
        public static final String COLUMN_SYNC_MESSAGE = "SYNC_MESSAGE";
        public static final String COLUMN_REQUEST_SIZE = "REQUEST_SIZE";
        /**
         * This table keeps both a numeric REQUEST_SIZE column and a REQUEST_SIZE_STRING column,
         * and a RESPONSE_DETAILS column the account sync table lacks.
         */
        public static final String COLUMN_REQUEST_SIZE_STRING = "REQUEST_SIZE_STRING";
        public static final String COLUMN_RESPONSE_DETAILS = "RESPONSE_DETAILS";
        public static final String COLUMN_RESPONSE_SIZE = "RESPONSE_SIZE";
        public static final String COLUMN_CHANNEL = "CHANNEL";

        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, TABLE_NAME);

        private SyncTransmittersColumns() {}
    }

    public static class LocationColumns implements BaseColumns {

        public static final String TABLE_NAME = "LOCATION";

        /**
         * Each location row carries a transmitter id, a location date, latitude and longitude, a
         * location class and an inserting date.
         */
        public static final String COLUMN_TRANSMITTER_ID = "TRANSMITTER_ID";
        public static final String COLUMN_LOCATION_DATE = "LOCATION_DATE";
        public static final String COLUMN_LAT = "LAT";
        public static final String COLUMN_LONG = "LONG";
        public static final String COLUMN_LOCATION_CLASS = "LOCATION_CLASS";
        public static final String COLUMN_INSERTING_DATE = "INSERTING_DATE";

        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, TABLE_NAME);

        private LocationColumns() {}
    }

    public static class SyncTransmittersLocationColumns implements BaseColumns {

        public static final String TABLE_NAME = "SYNC_TRANSMITTERS_LOCATION";

        /**
         * Holds a sync transmitter id and a location id, one per column, besides _ID.
         */
        public static final String COLUMN_SYNC_TRANSMITTER_ID = "SYNC_TRANSMITTER_ID";
        public static final String COLUMN_LOCATION_ID = "LOCATION_ID";

        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, TABLE_NAME);

        private SyncTransmittersLocationColumns() {}
    }

}
