package com.belvaren.cmdb;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

 /**
  * Holds only static constants and nested classes, so callers reach values as
  * MarlinContract.Request.CONTENT_URI and the like. AUTHORITY feeds BASE_URI, and every table's
  * CONTENT_URI is built from BASE_URI, so changing AUTHORITY moves every URI at once. Android
  * resolves these URIs only if AUTHORITY matches the authority the provider is registered under.
  */
 public class MarlinContract {

     /**
      * Specify the content authority which is the unique string that represents the whole
      * content provider
      */
     public static final String AUTHORITY = "com.belvaren_marlin.cm.provider";


     /**
      * Base of all URI's
      */
     private static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);


     /**
      * Base columns for all tables
      */
     public static class BaseTableColumns implements BaseColumns{

         /**
          * Every table class below inherits this field, so Request.ROW_ID and Email.ROW_ID are the
          * same string. They sit beside the _ID constant inherited from BaseColumns.
          */
         public static final String ROW_ID = "_ID";
         /**
          * Because it is declared on the shared base class, every nested table exposes this column
          * name, for example Transfer.CHANNEL_STRATEGY_TYPE. No PROJECTION array below includes
          * it.
          */
         public static final String CHANNEL_STRATEGY_TYPE = "CHANNEL_STRATEGY_TYPE";
     }


     /**
      * This is the registration table
      */
     public static class Registration extends BaseTableColumns {
         /**
          * TABLE_NAME is also the only path segment that CONTENT_URI adds to BASE_URI. Renaming it
          * changes the URI that callers and the provider must agree on.
          */
         public static final String TABLE_NAME = "REGISTRATION_TABLE";
         public static final String TID = "TID";
         public static final String DEV_ID = "DEV_ID";
         public static final String NAME = "NAME";
         public static final String ADDRESS = "ADDRESS";
         public static final String EMAIL = "EMAIL";
         public static final String APP_NAME = "APP_NAME";
         public static final String APP_VERSION = "APP_VERSION";
         public static final String ANDROID_VERSION = "ANDROID_VERSION";
         public static final String FORM_PACKAGE_VERSION = "FORM_PACKAGE_VERSION";
         /**
          * REGISTRATION_TYPE, PREVIOUS_VERSION and PREVIOUS_VERSION_CODE are plain column-name
          * strings. Nothing in this class gives them types or allowed values.
          */
         public static final String REGISTRATION_TYPE = "REGISTRATION_TYPE";
         public static final String PREVIOUS_VERSION = "PREVIOUS_VERSION";
         public static final String PREVIOUS_VERSION_CODE = "PREVIOUS_VERSION_CODE";

         public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath(TABLE_NAME).build();

         /**
          * ContentUris.withAppendedId adds the id as one more path segment, so withId(5) gives
          * .../REGISTRATION_TABLE/5. The id is not checked, so withId(-1) ends in /-1.
          */
         public static Uri withId(long id) {
             return ContentUris.withAppendedId(CONTENT_URI, id);
         }
    }


    /**
     * This is the request table
     */
    public static class Request extends BaseTableColumns {
        /**
         * Request and Received both define TYPE, STATUS and REF_ID with the same strings. Which
         * table a column belongs to is decided only by the URI used with it.
         */
        public static final String TABLE_NAME = "REQUEST_TABLE";
        /**
         * CLIENT_ID has the same string here as in Alert and ThailandEvent.
         */
        public static final String CLIENT_ID = "CLIENT_ID";
        public static final String TYPE = "TYPE";
        public static final String STATUS = "STATUS";
        public static final String START_DATE = "START_DATE";
        public static final String END_DATE = "END_DATE";
        public static final String REF_ID = "REF_ID";
        public static final String MESSAGE = "MESSAGE";

        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath(TABLE_NAME).build();

        /**
         * withId(12) gives .../REQUEST_TABLE/12.
         */
        public static Uri withId(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }


    /**
     * THis is the received message records table
     */
    public static class Received extends BaseTableColumns {
        /**
         * A leaner set of columns than Request: one DATE column in place of START_DATE and
         * END_DATE, and no CLIENT_ID or MESSAGE.
         */
        public static final String TABLE_NAME = "RECEIVED_TABLE";
        public static final String TYPE = "TYPE";
        public static final String STATUS = "STATUS";
        public static final String DATE = "DATE";
        public static final String REF_ID = "REF_ID";

        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath(TABLE_NAME).build();

        public static Uri withId(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }


    /**
     * THis is the email records table
     */
    public static class Email extends BaseTableColumns {
        /**
         * EMAIL_TO has the same string as Alert.EMAIL_TO, but each constant is scoped by the URI
         * of its own table.
         */
        public static final String TABLE_NAME = "EMAIL_TABLE";
        public static final String EMAIL_TO = "EMAIL_TO";
        public static final String CC = "CC";
        public static final String EMAIL_FROM = "EMAIL_FROM";
        public static final String SUBJECT = "SUBJECT";
        public static final String BODY = "BODY";
        public static final String EMAIL_DATE = "EMAIL_DATE";

        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath(TABLE_NAME).build();

        public static Uri withId(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }


    /**
     * THis is the weather request records table
     */
    public static class WeatherRequest extends BaseTableColumns {
        public static final String TABLE_NAME = "WEATHER_REQUEST_TABLE";
        /**
         * The column name matches WeatherReport.REQUEST_ID exactly.
         */
        public static final String REQUEST_ID = "REQUEST_ID";
        public static final String REQUEST_TYPE = "REQUEST_TYPE";
        public static final String AREA_OR_ZONE = "AREA_OR_ZONE";
        /**
         * LAT and LON use the same strings as MarlinWeatherReport.LAT and MarlinWeatherReport.LON.
         */
        public static final String LAT = "LAT";
        public static final String LON = "LON";

        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath(TABLE_NAME).build();

        public static Uri withId(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }


    /**
     * THis is the weather report records table
     */
    public static class WeatherReport extends BaseTableColumns {
        public static final String TABLE_NAME = "WEATHER_REPORT_TABLE";
        public static final String REQUEST_ID = "REQUEST_ID";
        public static final String FORECAST = "FORECAST";
        /**
         * MESSAGE_COUNT and TOTAL_MESSAGE_COUNT are separate columns. Their relationship is not
         * enforced here.
         */
        public static final String MESSAGE_COUNT = "MESSAGE_COUNT";
        public static final String TOTAL_MESSAGE_COUNT = "TOTAL_MESSAGE_COUNT";

        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath(TABLE_NAME).build();

        public static Uri withId(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }


    /**
     * THis is the marlin weather report records table
     */
    public static class MarlinWeatherReport extends BaseTableColumns {
        /**
         * The table string carries a MARLIN_ prefix, while the LAT and LON column names here match
         * those in WeatherRequest.
         */
        public static final String TABLE_NAME = "MARLIN_WEATHER_REPORT_TABLE";
        public static final String DAY = "DAY";
        public static final String HOUR = "HOUR";
        public static final String LAT = "LAT";
        public static final String LON = "LON";
        public static final String RESOLUTION = "RESOLUTION";
        public static final String POINT_PRESSURE = "POINT_PRESSURE";
        public static final String POINT_WAVE_HEIGHT = "POINT_WAVE_HEIGHT";
        public static final String POINT_WIND_SPEED = "POINT_WIND_SPEED";
        public static final String POINT_WIND_DIRECTION = "POINT_WIND_DIRECTION";

        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath(TABLE_NAME).build();

        public static Uri withId(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }

        /**
         * Ten entries: ROW_ID followed by the nine columns of this class in declaration order. A
         * cursor queried with this projection therefore has ROW_ID at index 0, DAY at 1, LON at 4
         * and POINT_WIND_DIRECTION at 9. Reordering the array shifts every index that positional
         * reads depend on.
         */
        public static final String[] PROJECTION = {
                MarlinWeatherReport.ROW_ID,
                MarlinWeatherReport.DAY,
                MarlinWeatherReport.HOUR,
                MarlinWeatherReport.LAT,
                MarlinWeatherReport.LON,
                MarlinWeatherReport.RESOLUTION,
                MarlinWeatherReport.POINT_PRESSURE,
                MarlinWeatherReport.POINT_WAVE_HEIGHT,
                MarlinWeatherReport.POINT_WIND_SPEED,
                MarlinWeatherReport.POINT_WIND_DIRECTION
        };


    }


    /**
     * THis is the marlin weather alert records table
     */
    public static class WeatherAlert extends BaseTableColumns {
        /**
         * The class is named WeatherAlert, but its table string is MARLIN_WEATHER_ALERT_TABLE, so
         * its URI ends in that segment.
         */
        public static final String TABLE_NAME = "MARLIN_WEATHER_ALERT_TABLE";
        public static final String ALERT_MONTH = "ALERT_MONTH";
        public static final String ALERT_DAY = "ALERT_DAY";
        public static final String ALERT_HOUR = "ALERT_HOUR";
        public static final String ALERT_MINUTE = "ALERT_MINUTE";
        public static final String ALERT_LAT = "ALERT_LAT";
        public static final String ALERT_LON = "ALERT_LON";
        public static final String ALERT_TYPHOON_NAME = "ALERT_TYPHOON_NAME";
        public static final String ALERT_TYPHOON_INTENSITY = "ALERT_TYPHOON_INTENSITY";
        public static final String ALERT_WAVE_HEIGHT = "ALERT_WAVE_HEIGHT";
        public static final String ALERT_WIND_SPEED = "ALERT__WIND_SPEED";
        public static final String ALERT_WIND_DIRECTION = "ALERT_WIND_DIRECTION";
        /**
         * The point-one and point-two groups each hold three columns: a delta time, a latitude and
         * a longitude.
         */
        public static final String ALERT_POINT_ONE_DELTA_TIME = "ALERT_POINT_ONE_DELTA_TIME";
        public static final String ALERT_POINT_ONE_LATITUDE = "ALERT_POINT_ONE_LATITUDE";
        public static final String ALERT_POINT_ONE_LONGITUDE = "ALERT_POINT_ONE_LONGITUDE";
        public static final String ALERT_POINT_TWO_DELTA_TIME = "ALERT_POINT_TWO_DELTA_TIME";
        public static final String ALERT_POINT_TWO_LATITUDE = "ALERT_POINT_TWO_LATITUDE";
        public static final String ALERT_POINT_TWO_LONGITUDE = "ALERT_POINT_TWO_LONGITUDE";
        public static final String ALERT_SIZE = "ALERT_SIZE";
        public static final String ALERT_VAR_FIELD = "ALERT_VAR_FIELD";

        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath(TABLE_NAME).build();

        public static Uri withId(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }

        /**
         * Twenty entries: ROW_ID followed by the nineteen ALERT_ columns in declaration order.
         * ALERT_MONTH is at index 1, ALERT_WIND_SPEED at 10, ALERT_POINT_ONE_DELTA_TIME at 12 and
         * ALERT_VAR_FIELD at 19. Adding a column in the middle moves every later index.
         */
        public static final String[] PROJECTION = {
                WeatherAlert.ROW_ID,
                WeatherAlert.ALERT_MONTH,
                WeatherAlert.ALERT_DAY,
                WeatherAlert.ALERT_HOUR,
                WeatherAlert.ALERT_MINUTE,
                WeatherAlert.ALERT_LAT,
                WeatherAlert.ALERT_LON,
                WeatherAlert.ALERT_TYPHOON_NAME,
                WeatherAlert.ALERT_TYPHOON_INTENSITY,
                WeatherAlert.ALERT_WAVE_HEIGHT,
                WeatherAlert.ALERT_WIND_SPEED,
                WeatherAlert.ALERT_WIND_DIRECTION,
                WeatherAlert.ALERT_POINT_ONE_DELTA_TIME,
                WeatherAlert.ALERT_POINT_ONE_LATITUDE,
                WeatherAlert.ALERT_POINT_ONE_LONGITUDE,
                WeatherAlert.ALERT_POINT_TWO_DELTA_TIME,
                WeatherAlert.ALERT_POINT_TWO_LATITUDE,
                WeatherAlert.ALERT_POINT_TWO_LONGITUDE,
                WeatherAlert.ALERT_SIZE,
                WeatherAlert.ALERT_VAR_FIELD
        };


    }


    /**
     * Forms table
     */
    public static class Form2 extends BaseTableColumns {
        /**
         * FORM_FILE, FORM_PROCESSING_FILE and FORM_PROCESSED_FILE are three separate columns in
         * the same row.
         */
        public static final String TABLE_NAME = "FORM_TABLE";
        public static final String FORM_FILE = "FORM_FILE";
        public static final String FORM_PROCESSING_FILE = "FORM_PROCESSING_FILE";
        public static final String FORM_PROCESSED_FILE = "FORM_PROCESSED_FILE";
        public static final String FORM_IS_REGULATORY = "FORM_IS_REGULATORY";
        public static final String FORM_SUBMISSION_EMAIL = "FORM_SUBMISSION_EMAIL";
        public static final String FORM_EMAIL_SUBJECT = "FORM_EMAIL_SUBJECT";
        public static final String FORM_FF_NAME = "FORM_FF_NAME";

        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath(TABLE_NAME).build();

        public static Uri withId(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }


    /**
     * Alert table
     */
    public static class Alert extends BaseTableColumns {
        /**
         * The table shares CLIENT_ID with Request and ThailandEvent, and EMAIL_TO with Email.
         */
        public static final String TABLE_NAME = "ALERT_TABLE";
        public static final String CLIENT_ID = "CLIENT_ID";
        public static final String MESSAGE_TYPE = "MESSAGE_TYPE";
        public static final String ALERT_TYPE = "ALERT_TYPE";
        public static final String EMAIL_TO = "EMAIL_TO";
        public static final String PHONE_TO = "PHONE_TO";
        public static final String DATE_SENT_TO_SATELLITE = "DATE_SENT_TO_SATELLITE";
        public static final String LATITUDE = "LATITUDE";
        public static final String LONGITUDE = "LONGITUDE";
        public static final String SILENT_ALERT = "SILENT_ALERT";
        /**
         * SEQUENCE and TOTAL_PACKETS are independent columns. No range or ordering between them is
         * enforced in this contract.
         */
        public static final String SEQUENCE = "SEQUENCE";
        public static final String TOTAL_PACKETS = "TOTAL_PACKETS";

        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath(TABLE_NAME).build();

        public static Uri withId(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }


    /**
     * FileEntry table for files in a BE request
     */
    public static class FileEntry extends BaseTableColumns {
        /**
         * TYPE and NAME reuse strings also used by Request and Registration. They are scoped by
         * this table's URI.
         */
        public static final String TABLE_NAME = "FILE_TABLE";
        public static final String TYPE = "TYPE";
        public static final String PATH = "PATH";
        public static final String NAME = "NAME";
        public static final String BE_REQUEST_ID = "BE_REQUEST_ID";

        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath(TABLE_NAME).build();

        public static Uri withId(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }


    /**
     * Transfer table
     */
    public static class Transfer extends BaseTableColumns {
        /**
         * The table has paired count columns: PACKET_COUNT with PACKETS_RECEIVED, and BYTE_COUNT
         * with BYTES_RECEIVED. The contract only names them and does not relate their values.
         */
        public static final String TABLE_NAME = "TRANSFER_TABLE";
        public static final String TRANSFER_ID = "TRANSFER_ID";
        public static final String TRANSFER_REQUEST_ID = "TRANSFER_REQUEST_ID";
        public static final String IS_INCOMING = "IS_INCOMING";
        public static final String TRANSFER_PATH = "TRANSFER_PATH";
        public static final String PACKET_COUNT = "PACKET_COUNT";
        public static final String PACKETS_RECEIVED = "PACKETS_RECEIVED";
        public static final String PACKET_SIZE = "PACKET_SIZE";
        public static final String BYTE_COUNT = "BYTE_COUNT";
        public static final String BYTES_RECEIVED = "BYTES_RECEIVED";
        public static final String CURRENT_BLOCK = "CURRENT_BLOCK";
        public static final String CURRENT_BLOCK_STATUS = "CURRENT_BLOCK_STATUS";
        public static final String LOCAL_PATH = "LOCAL_PATH";
        public static final String CHANNEL_TYPE = "CHANNEL_TYPE";

        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath(TABLE_NAME).build();

        public static Uri withId(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }


    /**
     * Orphans table
     */
    public static class Orphans extends BaseTableColumns {
        /**
         * TRANSFER_ID has the same string as Transfer.TRANSFER_ID, and THORIUM_ID the same as
         * ZoneList.THORIUM_ID.
         */
        public static final String TABLE_NAME = "ORPHANS_TABLE";
        public static final String THORIUM_ID = "THORIUM_ID";
        public static final String TRANSFER_ID = "TRANSFER_ID";
        public static final String ACK_REQUESTED = "ACK_REQUESTED";
        public static final String PACKET_NUMBER = "PACKET_NUMBER";
        public static final String DATA = "DATA";
        public static final String RECEIVED_DATETIME = "RECEIVED_DATETIME";

        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath(TABLE_NAME).build();

        public static Uri withId(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }


    /**
     * Zone List table
     */
    public static class ZoneList extends BaseTableColumns {
        /**
         * Only two columns of its own beyond those inherited from BaseTableColumns.
         */
        public static final String TABLE_NAME = "ZONE_LIST_TABLE";
        public static final String ZONE_FILE_PATH = "ZONE_FILE_PATH";
        public static final String THORIUM_ID = "THORIUM_ID";

        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath(TABLE_NAME).build();

        public static Uri withId(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }


    /**
     * Thailand event table
     */
    public static class ThailandEvent extends BaseTableColumns {
        /**
         * The table string is THAILAND_TABLE, not the class name, and that string is the segment
         * the URI uses.
         */
        public static final String TABLE_NAME = "THAILAND_TABLE";
        public static final String BEACON_CMD_TYPE = "BEACON_CMD_TYPE";
        public static final String EVENT_TYPE = "EVENT_TYPE";
        public static final String EVENT_LATITUDE = "EVENT_LATITUDE";
        public static final String EVENT_LONGITUDE = "EVENT_LONGITUDE";
        public static final String EVENT_TIMEOFFIX = "EVENT_TIMEOFFIX";
        public static final String CLIENT_ID = "CLIENT_ID";
        /**
         * STATUS has the same string as in Request and Received.
         */
        public static final String STATUS = "STATUS";

        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath(TABLE_NAME).build();

        /**
         * Like every withId here, this appends the id after the table segment: withId(7) gives
         * .../THAILAND_TABLE/7.
         */
        public static Uri withId(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }




}
