/*
 * Shared string keys for the Intents that MmRequests sends to the diagnostics service. ACTION_
 * values name the requested operation and EXTRA_ values key the parameters carried with it, so
 * sender and receiving service must use these exact strings.
 */
package com.belvaren.diagnostics;

public class MmConstants {

    /**
     * Each action string becomes the Intent action in MmRequests, and the receiving service has to
     * dispatch on the same value, so renaming one silently breaks that request.
     */
    public static final String ACTION_RUN_DIAGS = "action_mm_run_diags";
    public static final String ACTION_RUN_DB_REPORT = "action_mm_run_db_report";
    public static final String ACTION_SEND_CRASH_REPORT = "action_mm_send_crash_report";
    public static final String ACTION_SEND_CONFIG_FILE = "action_mm_send_config_file";
    public static final String ACTION_SEND_FILE = "action_mm_send_file";
    public static final String ACTION_SEND_DATABASE_FILES = "action_mm_send_database_files";
    public static final String ACTION_SEND_COMMUNICATION_LOGS = "action_mm_send_communication_logs";
    public static final String ACTION_CLEAR_OUTGOING_MESSAGES = "action_mm_clear_outgoing_messages";
    public static final String ACTION_GET_TCPIP_FILE = "action_mm_get_tcpip_file";
    public static final String ACTION_GET_CONFIG_FILE = "action_mm_get_config_file";

    /**
     * EXTRA_REQUEST_ID carries the id under which the caller's callback was registered, and
     * EXTRA_CONFIG_FILE_TYPE carries either formconfig or tcpipconfig.
     */
    public static final String EXTRA_SOURCE_LIST_FILES = "mm_source_list_files";
    public static final String EXTRA_SOURCE_FILE = "mm_source_file";
    public static final String EXTRA_CONFIG_FILE_TYPE = "mm_config_file_type";
    public static final String EXTRA_DEST_URL = "mm_dest_url";
    public static final String EXTRA_REQUEST_ID = "request_id";
    public static final String EXTRA_SEND_EMAIL = "send_email";
    public static final String EXTRA_INCLUDE_FORMS = "include_forms";

    public static final int FLAG_DISABLED = 0;
    public static final int FLAG_ENABLED = 1;
}
