package com.belvaren.fes.db;

import android.net.Uri;
import android.provider.BaseColumns;

import com.belvaren.AppConstants;

import java.io.File;

/**
 * Class with of constants/column names for the FES
 * data in the app's database.
 */
public class FesContract {

    /*
        PUBLIC CONSTANTS
     */

    /**
     * Public broadcast action to register a new file to be sent.
     */
    public static final String ACTION_REGISTER = "com.belvaren.thoriumxfes.action.REGISTER";

    /**
     * Public broadcast action to trigger the start of a scan
     * for nearby FES devices.
     */
    public static final String ACTION_START_SCAN = "com.belvaren.thoriumxfes.action.START_SCAN";

    /**
     * Public broadcast action for removing all transactional
     * entries in the FES DB (in the Inbox, Outbox and related
     * BroadcastLogs tables) for a given UUID.
     * Required Extra:
     * {@link FesContract#EXTRA_UUID}
     */
    public static final String ACTION_DELETE_FILE = "com.belvaren.thoriumxfes.action.DELETE_FILE";


    /**
     * Public broadcast action to trigger a status check on the Iridium module.
     */
    public static final String ACTION_GET_IRIDIUM_STATUS = "com.belvaren.thoriumxfes.action.GET_IRIDIUM_STATUS";


    /**
     * EXTRA value for storing the UUID of a file being sent
     * and received.
     */
    public static final String EXTRA_UUID = "com.belvaren.thoriumxfes.extra.UUID";

    /**
     * EXTRA value to include the current file name.
     */
    public static final String EXTRA_FILE_NAME = "com.belvaren.thoriumxfes.extra.FILE_NAME";

    /**
     * EXTRA value to include the error message for app broadcasts
     * specific to files/fes.
     */
    public static final String EXTRA_MESSAGE = "com.belvaren.thoriumxfes.extra.MESSAGE";

    /**
     * Extra value used to include the status of a file.
     */
    public static final String EXTRA_STATUS = "com.belvaren.thoriumxfes.extra.STATUS";

    public static final String EXTRA_LATITUDE = "com.belvaren.thoriumxfes.extra.LATITUDE";

    public static final String EXTRA_LONGITUDE = "com.belvaren.thoriumxfes.extra.LONGITUDE";

    public static final String EXTRA_RSSI = "com.belvaren.thoriumxfes.extra.RSSI";

    public static final String EXTRA_IRIDIUM_STATUS = "com.belvaren.thoriumxfes.extra.IRIDIUM_STATUS";

    public static final String EXTRA_INBOUND_DATA = "com.belvaren.thoriumxfes.extra.INBOUND_DATA";

    public static final String EXTRA_OUTBOUND_DATA = "com.belvaren.thoriumxfes.extra.OUTBOUND_DATA";

    public static final String EXTRA_PACKAGE_NAME = "com.belvaren.thoriumxfes.extra.PACKAGE_NAME";

    public static final String EXTRA_TIMESTAMP = "com.belvaren.thoriumxfes.extra.TIMESTAMP";

    public static final String EXTRA_ERROR_CODE = "com.belvaren.thoriumxfes.extra.ERROR_CODE";


    /**
     * Generic file transfer status value for pending files.
     */
    public static final String STATUS_PENDING = "PENDING";

    /**
     * Generic file transfer status value for files that have completed transfer.
     */
    public static final String STATUS_COMPLETED = "COMPLETED";

    /**
     * Generic file transfer status value for files that have failed to transfer.
     */
    public static final String STATUS_FAILED = "FAILED";

    /**
     * Generic status value for a state that is not recognized.
     */
    public static final String STATUS_UNKNOWN = "UNKNOWN";


    /**
     * Generic file transfer status value for transfers that are cancelled.
     */
    public static final String STATUS_CANCELLED = "CANCELLED";


    /**
     * Generic file transfer status value for files that are being transferred.
     */
    public static final String STATUS_TRANSFERRING = "TRANSFERRING";


    /**
     * The default Category string to be used.
     */
    public static final String CATEGORY_GENERAL = "General";


    /**
     * The label used for inbox records, also the name of the inbox folder.
     */
    public static final String INBOX_PATH = "Inbox";

    /**
     * The label used for outbox records, also the name of the outbox folder.
     */
    public static final String OUTBOX_PATH = "Outbox";

    /**
     * Unique AUTHORITY value for the {@link FesPublicContentProvider}.
     */
    public static final String AUTHORITY = "com.belvaren.thoriumxfes.provider_public";

    /**
     * Uri path of the {@link StatusColumns} table.
     */
    public static final String STATUS_PATH = "Status";



    /**
     * Error broadcast message for the ACTION_DELETE_FILE action when
     * the EXTRA_UUID value is missing from intent.
     */
    public static final String ERROR_MISSING_UUID = "Extra " + EXTRA_UUID + " is missing from the intent. Unable to remove db references.";

    /**
     * Display message for general application errors related
     * to the queue send file action.
     */
    public static final String ERROR_SEND_QUEUE_FAILED = "An error occurred when trying to queue the send file request. Please try again.";

    /**
     * Error message for situations where a file can not be
     * read/can not be accessed.
     */
    public static final String ERROR_FILE_NOT_READABLE = "Read access is not available"
            + " to the requested file: %1$s. It can not be sent.";

    /**
     * Error message for when the file size of submitted files
     * exceeds {@link FesContract#MAX_FILE_SIZE_KB}.
     */
    private static final int MAX_FILE_SIZE_KB = 10;
    public static final String ERROR_FILE_TOO_LARGE = "The file size of" +
            " %1$s is too large. The max file size is " + MAX_FILE_SIZE_KB + "kb.";

    public static final String ERROR_FILE_EMPTY = "The file %1$s is empty";

    /**
     * Error message for when a submitted file is a directory.
     */
    public static final String ERROR_FILE_IS_DIRECTORY = "The submitted file is a directory: %1$s."
            + " It can not be sent.";

    /**
     * File not found error message
     */
    public static final String ERROR_FILE_NOT_FOUND= "File not found: %1$s."
            + " It can not be sent.";




    // public statics for constant integer values

    public static final int HTTP_BAD_REQUEST = 400;
    public static final int HTTP_UNAUTHORIZED = 401;
    public static final int HTTP_FORBIDDEN = 403;
    public static final int HTTP_NOT_FOUND = 404;
    public static final int HTTP_NOT_ACCEPTABLE = 406;
    public static final int HTTP_REQUEST_TOO_LARGE = 413;
    public static final int HTTP_UNPROCESSABLE = 422;
    public static final int HTTP_INTERNAL_ERROR = 500;

    // broadcast type codes stored in the BroadcastLogs Type column
    public static final int BROADCAST_TYPE_SCAN_STARTED = 1;
    public static final int BROADCAST_TYPE_SCAN_FINISHED = 2;
    public static final int BROADCAST_TYPE_STATUS_CHANGED = 3;
    public static final int BROADCAST_TYPE_FILE_RECEIVED = 4;
    public static final int BROADCAST_TYPE_ERROR = 5;
    public static final int BROADCAST_TYPE_IRIDIUM_STATUS = 6;


    public static final String BROADCAST_PACKAGE = "com.belvaren.thoriumx.broadcasts";

    /**
     * The max size of a file that can be read and transferred.
     */
    public static final int MAX_FILE_SIZE_BYTES = MAX_FILE_SIZE_KB * 1000;


    /**
     * The root FES folder on the external storage drive.
     */
    private static final String FES_ROOT_DIR = AppConstants.THORIUM_ROOT_PATH + File.separator + "FES";

    /**
     * The folder for received files on the external storage drive.
     */
    public static final String INBOX_DIR = FES_ROOT_DIR + File.separator + INBOX_PATH;

    /**
     * The folder for files to be sent on the external storage drive.
     */
    public static final String OUTBOX_DIR = FES_ROOT_DIR + File.separator + OUTBOX_PATH;


    // action broadcast

    /**
     * Broadcast when file has been received.
     */
    public static final String ACTION_FILE_RECEIVED = "com.belvaren.thoriumxfes.action.FILE_RECEIVED";

    /**
     * Indicates a status change for a particular file.
     */
    public static final String ACTION_STATUS_CHANGED = "com.belvaren.thoriumxfes.action.STATUS_CHANGED";

    /**
     * Broadcast when scanning for nearby FES devices has started.
     */
    public static final String ACTION_SCAN_STARTED = "com.belvaren.thoriumxfes.action.SCAN_STARTED";


    /**
     * Broadcast when scanning for nearby FES devices has finished.
     */
    public static final String ACTION_SCAN_FINISHED = "com.belvaren.thoriumxfes.action.SCAN_FINISHED";

    /**
     * Broadcast to notify that an error has occurred.
     */
    public static final String ACTION_ERROR = "com.belvaren.thoriumxfes.action.ERROR";


    /**
     * Broadcast to give Iridium status updates.
     */
    public static final String ACTION_IRIDIUM_STATUS = "com.belvaren.thoriumxfes.action.IRIDIUM_STATUS";



    private FesContract() { }


    /**
     * Outbox db table for files being sent to other nearby FES devices.
     */
    public static final class OutboxColumns implements BaseColumns {

        public static final String TABLE_NAME = "Outbox";

        public static final String UUID = "UUID";

        public static final String CMID = "CMID";

        public static final String STATUS = "Status";

        public static final String FILE_PATH = "File_Path";

        public static final String ERROR_MSG = "Error_Msg";

        public static final String TRANSMISSION_DATE = "Transmission_Date";

        public static final String CREATION_DATE = "Creation_Date";


        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath(TABLE_NAME).build();


        public static final String[] PROJECTION = {
                _ID,
                UUID,
                STATUS,
                FILE_PATH,
                ERROR_MSG,
                TRANSMISSION_DATE,
                CREATION_DATE
        };

        private OutboxColumns() { }


    }



    /**
     * Inbox db table to store the file path and receive date
     * of received files.
     */
    public static class InboxColumns implements BaseColumns {

        public static final String TABLE_NAME = "Inbox";

        public static final String UUID = "UUID";

        public static final String FILE_PATH = "File_Path";

        public static final String DATE_RECEIVED = "Date_Received";


        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath(TABLE_NAME).build();


        private InboxColumns() { }

    }



    /**
     * Table to log sent broadcasts.
     *
     * The Entry_ID column value refers to the _ID column of the
     * {@link InboxColumns} or {@link OutboxColumns} table, as named
     * by the Category column.
     */
    public static class BroadcastLogsColumns implements BaseColumns {

        public static final String TABLE_NAME = "BroadcastLogs";

        public static final String CATEGORY = "Category";

        public static final String ENTRY_ID = "Entry_ID";

        public static final String TYPE = "Type";

        public static final String DATE_SENT = "Date_Sent";

        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath(TABLE_NAME).build();


        private BroadcastLogsColumns() { }

    }



    /**
     * Table to store the Iridium status records.
     */
    public static class StatusColumns implements BaseColumns {

        public static final String TABLE_NAME = "Status";

        public static final String LATITUDE = "Latitude";

        public static final String LONGITUDE = "Longitude";

        public static final String IRIDIUM_STATUS = "Iridium_Status";

        public static final String RSSI = "RSSI";

        public static final String INBOUND_DATA = "Inbound_Data";

        public static final String OUTBOUND_DATA = "Outbound_Data";

        public static final String CREATION_DATE = "Creation_Date";


        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath(TABLE_NAME).build();


        private StatusColumns() {
        }

    }


    private static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);


}
