/*
 * Names the tables, columns and content URIs of the weather provider, for forecast zones and
 * weather reports. WeatherDatabaseHelper builds its CREATE TABLE and ALTER TABLE statements from
 * these constants. Renaming one changes the schema made for new databases, but not the column
 * names already stored in existing ones.
 */
package com.belvaren.db.contract;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

public class WeatherContract
{
    public static final String AUTHORITY = "com.belvaren_marlin.data.provider.weather";
    private static final Uri BASE_CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    public static class ForecastZoneEntry implements BaseColumns
    {
        public static final String TABLE_NAME = "NOAAFORECASTZONE_TABLE";
        /**
         * DISTINCT_CONTENT_URI appends this as a second segment, giving
         * .../NOAAFORECASTZONE_TABLE/DISTINCT.
         */
        public static final String DISTINCT_PATH = "DISTINCT";

        public static final String COLUMN_AREA_NAME = "NOAAFORECASTZONE_AREA_NAME";
        public static final String COLUMN_SUBAREA_NAME = "NOAAFORECASTZONE_SUBAREA_NAME";
        public static final String COLUMN_ZONE_CODE = "NOAAFORECASTZONE_ZONE_CODE";
        public static final String COLUMN_ZONE_NAME = "NOAAFORECASTZONE_ZONE_NAME";
        /**
         * WeatherDatabaseHelper adds this column when upgrading from version 1.
         */
        public static final String COLUMN_WEATHER_TYPE = "NOAAFORECASTZONE_WEATHER_TYPE";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE_NAME).build();
        public static final Uri DISTINCT_CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE_NAME).appendPath(DISTINCT_PATH).build();

        /**
         * Appends the id to CONTENT_URI, not to the DISTINCT URI; id 9 gives
         * .../NOAAFORECASTZONE_TABLE/9.
         */
        public static Uri buildUriForId(long id)
        {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }

    public static class WeatherEntry implements BaseColumns
    {
        public static final String TABLE_NAME = "WEATHER_TABLE";
        /**
         * Appended with appendEncodedPath, so the slash splits it into two path segments.
         */
        public static final String REPORT_TABLE_PATH = "WEATHER_TABLE/report";

        public static final String COLUMN_CM_REQUEST_ID = "WEATHER_CM_REQUEST_ID";
        /**
         * Holds WEATHER_TYPE, a different column from ForecastZoneEntry.COLUMN_WEATHER_TYPE.
         */
        public static final String COLUMN_TYPE = "WEATHER_TYPE";
        public static final String COLUMN_LOCATION = "WEATHER_LOCATION";
        public static final String COLUMN_REQUEST_DATE = "WEATHER_REQUEST_DATE";
        public static final String COLUMN_REPORT_DATE = "WEATHER_REPORT_DATE";
        public static final String COLUMN_REPORT_CONTENT = "WEATHER_REPORT_CONTENT";
        public static final String COLUMN_STATUS = "WEATHER_STATUS";
        public static final String COLUMN_CLIENT_REQUEST_ID = "WEATHER_CLIENT_REQUEST_ID";
        /**
         * Unprefixed, unlike the other weather columns; WeatherDatabaseHelper adds it when
         * upgrading from version 2.
         */
        public static final String COLUMN_CHANNEL_STRATEGY_TYPE = "CHANNEL_STRATEGY_TYPE";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE_NAME).build();
        public static final Uri REPORT_CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendEncodedPath(REPORT_TABLE_PATH).build();

        /**
         * For id 4 this returns .../WEATHER_TABLE/4.
         */
        public static Uri buildUriForId(long id)
        {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }
}
