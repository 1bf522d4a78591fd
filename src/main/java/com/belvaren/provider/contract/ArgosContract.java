package com.belvaren.provider.contract;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 *  POJO to describe the database topology
 *
 */

public class ArgosContract {

    /**
     * Content resolvers route URIs by this authority, so it has to match the authority the
     * provider is registered under.
     */
    public static final String AUTHORITY = "com.belvaren_marlin.map.provider";

    /**
     * The content:// style URL for this table
     */
    private final static Uri BASE_URI = Uri.parse("content://" + AUTHORITY);


    /**
     * Data tables
     */
    public static class ZonesTable implements BaseColumns {

        /**
         * Serves as the table name and as the path segment of CONTENT_URI, so renaming it also
         * changes the URI.
         */
        public static final String TABLE_NAME = "ZONE_TABLE";

        /*
         * Zone Attributes
         */
        public static final String ZONE_ID = "ZONE_ID";
        public static final String OBJECT_TYPE = "OBJECT_TYPE";
        public static final String NAME = "NAME";
        public static final String DESCRIPTION = "DESCRIPTION";
        public static final String FAMILY = "FAMILY";
        public static final String REGION = "REGION";
        public static final String TYPE = "TYPE";
        public static final String POINT_OF_CONTACT = "POINT_OF_CONTACT";
        public static final String CREATED_DATE = "CREATED_DATE";
        public static final String EXPIRY_DATE = "EXPIRY_DATE";
        public static final String MESSAGE_ENTERING = "MESSAGE_ENTERING";
        public static final String MESSAGE_LEAVING = "MESSAGE_LEAVING";
        public static final String MESSAGE_CROSSING = "MESSAGE_CROSSING";
        public static final String COORDINATES = "COORDINATES";
        public static final String DISPLAYED = "DISPLAYED";
        public static final String VERSION = "VERSION";

        /**
         * The content URI for this table
         */
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath(TABLE_NAME).build();

    }


    public static class MarkersTable implements BaseColumns {
        public static final String TABLE_NAME = "MARKER_TABLE";

        /**
         * Has no CONTENT_URI of its own; only TABLE_NAME is appended to the base URI.
         */
        public static final String ENHANCED_TABLE_NAME = "ENHANCED_MARKER_TABLE";

        /*
         * Marker Attributes
         */
        public static final String MARKER_TITLE = "MARKER_TITLE";
        public static final String MARKER_DESCRIPTION = "MARKER_DESCRIPTION";
        public static final String MARKER_ICON_KEY = "MARKER_ICON_KEY";
        public static final String MARKER_LATITUDE = "MARKER_LATITUDE";
        public static final String MARKER_LONGITUDE = "MARKER_LONGITUDE";

        /**
         * The content URI for this table
         */
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath(TABLE_NAME).build();
    }

    /**
     * Its TYPE column has the same name as ZonesTable.TYPE; the two are told apart by the table
     * they are read from.
     */
    public static class FishRecommendationsTable implements BaseColumns {
        public static final String TABLE_NAME = "FISH_RECOMMENDATIONS_TABLE";

        /*
         * Fish recommendation Attributes
         */
        public static final String TYPE = "TYPE";
        public static final String CREATION_DATE = "CREATION_DATE";
        public static final String LATITUDE = "LATITUDE";
        public static final String LONGITUDE = "LONGITUDE";
        public static final String GRID_RESOLUTION = "GRID_RESOLUTION";
        public static final String GRID_ROWS = "GRID_ROWS";
        public static final String GRID_COLUMNS = "GRID_COLUMNS";
        public static final String SPECIES_CODE = "SPECIES_CODE";
        public static final String DAYS_FROM_CREATION_VALID = "DAYS_FROM_CREATION_VALID";
        public static final String ENCODED_GRID_ELEMENTS = "ENCODED_GRID_ELEMENTS";

        /**
         * The content URI for this table
         */
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath(TABLE_NAME).build();
    }
}
