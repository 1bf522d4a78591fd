/*
 * Holds shared compile-time constants: server and contact texts, numbered int groups whose values
 * equal their suffixes, bit flags and their combined mask, negative error values, string keys and
 * action texts, and a few limits and intervals. Every member is a static final primitive or String
 * set from a constant expression, FLAG_ALL included. Java therefore inlines each value into every
 * class that reads it, so changing a value takes effect only in classes that are recompiled.
 */
package com.belvaren.config;

/**
 * Has only static members; no constructor is declared, so the default public one remains, though
 * an instance carries no state.
 */
public class Constants {

    /**
     * Plain lower-case names; as literal text they must match exactly wherever the same name is
     * compared.
     */
    public static final String APP_NAME = "captain";
    public static final String WEATHER_NAME = "weather";


    /**
     * Each host string ends with its matching DOMAIN text (THORIUM_HOST with DOMAIN,
     * THORIUM_HOST_FR with DOMAIN_FR), but all four are separate literals, so changing a domain
     * does not change its host.
     */
    public static final String THORIUM_HOST    = "service.vendor-a.example";
    public static final String THORIUM_HOST_FR = "service.vendor-b.example";

    public static final String DOMAIN          = "vendor-a.example";
    public static final String DOMAIN_FR       = "vendor-b.example";

    /**
     * The first two addresses use DOMAIN's text and the third uses DOMAIN_FR's text; like the
     * hosts, they are literals and are not built from the DOMAIN constants.
     */
    public static final String FISHING_TECH_EMAIL     = "fishingtechnical@vendor-a.example";
    public static final String SUPPORT_EMAIL          = "support@vendor-a.example";
    public static final String TECH_SUPPORT_EMAIL     = "technicalsupport@vendor-b.example";

    /**
     * Stored as display text with spaces and parentheses, not as digits only.
     */
    public static final String SUPPORT_PHONE          = "+1 (555) 010 0199";

    /**
     * In this and the other numbered groups below, each value equals its suffix, and the groups
     * overlap: TYPE_1, KIND_1 and CODE_1 are all 1. The compiler therefore cannot catch a value
     * from one group passed where another is meant, so compare values only within one group.
     */
    public static final int TYPE_0 = 0;
    public static final int TYPE_1 = 1;
    public static final int TYPE_2 = 2;
    public static final int TYPE_3 = 3;
    public static final int TYPE_4 = 4;
    public static final int TYPE_5 = 5;

    public static final int KIND_0 = 0;
    public static final int KIND_1 = 1;
    public static final int KIND_2 = 2;
    public static final int KIND_3 = 3;

    /**
     * FLAG values are zero or single powers of two, so they combine with | and are tested with &.
     * For example, FLAG_2 | FLAG_8 is 10; 10 & FLAG_8 is 8, which is non-zero, while 10 & FLAG_4
     * is 0. FLAG_0 sets no bit, so adding it to a mask changes nothing and testing it with &
     * always gives 0.
     */
    public static final int FLAG_0    = 0;
    public static final int FLAG_1    = 1;
    public static final int FLAG_2    = 2;
    public static final int FLAG_4    = 4;
    public static final int FLAG_8    = 8;
    public static final int FLAG_16   = 16;
    public static final int FLAG_32   = 32;
    public static final int FLAG_64   = 64;
    public static final int FLAG_128  = 128;
    public static final int FLAG_256  = 256;
    public static final int FLAG_512  = 512;
    public static final int FLAG_1024 = 1024;
    public static final int FLAG_2048 = 2048;

    /**
     * ORs the twelve single-bit flags from 1 to 2048, giving 4095 (0xFFF), the low twelve bits
     * set. FLAG_0 is left out since it adds no bit. A new flag such as 4096 is not covered by this
     * mask until it is added to this expression.
     */
    public static final int FLAG_ALL = FLAG_1 | FLAG_2 | FLAG_4 | FLAG_8 | FLAG_16 | FLAG_32 | FLAG_64 | FLAG_128 | FLAG_256 | FLAG_512 | FLAG_1024 | FLAG_2048;

    /**
     * Forty-three codes run without gaps from 0 to 42. The BYTE_SW_MODEL values below continue the
     * same sequence at 43 to 46, so adding a CODE_43 would give the same value as BYTE_SW_MODELCM.
     */
    public static final int CODE_0  = 0;
    public static final int CODE_1  = 1;
    public static final int CODE_2  = 2;
    public static final int CODE_3  = 3;
    public static final int CODE_4  = 4;
    public static final int CODE_5  = 5;
    public static final int CODE_6  = 6;
    public static final int CODE_7  = 7;
    public static final int CODE_8  = 8;
    public static final int CODE_9  = 9;
    public static final int CODE_10 = 10;
    public static final int CODE_11 = 11;
    public static final int CODE_12 = 12;
    public static final int CODE_13 = 13;
    public static final int CODE_14 = 14;
    public static final int CODE_15 = 15;
    public static final int CODE_16 = 16;
    public static final int CODE_17 = 17;
    public static final int CODE_18 = 18;
    public static final int CODE_19 = 19;
    public static final int CODE_20 = 20;
    public static final int CODE_21 = 21;
    public static final int CODE_22 = 22;
    public static final int CODE_23 = 23;
    public static final int CODE_24 = 24;
    public static final int CODE_25 = 25;
    public static final int CODE_26 = 26;
    public static final int CODE_27 = 27;
    public static final int CODE_28 = 28;
    public static final int CODE_29 = 29;
    public static final int CODE_30 = 30;
    public static final int CODE_31 = 31;
    public static final int CODE_32 = 32;
    public static final int CODE_33 = 33;
    public static final int CODE_34 = 34;
    public static final int CODE_35 = 35;
    public static final int CODE_36 = 36;
    public static final int CODE_37 = 37;
    public static final int CODE_38 = 38;
    public static final int CODE_39 = 39;
    public static final int CODE_40 = 40;
    public static final int CODE_41 = 41;
    public static final int CODE_42 = 42;

    public static final int BYTE_SW_MODELCM = 0x00002B; // 43 / 0x2B
    public static final int BYTE_SW_MODELTG = 0x00002C; // 44 / 0x2C
    public static final int BYTE_SW_MODELTH = 0x00002D; // 45 / 0x2D
    public static final int BYTE_SW_MODELTF = 0x00002E; // 46 / 0x2E

    /**
     * Error values are negative, running from -5 down to -10, so none can equal a value in any of
     * the non-negative groups. The values -1 to -4 are not defined here.
     */
    public static final int ERROR_5  = -5;
    public static final int ERROR_6  = -6;
    public static final int ERROR_7  = -7;
    public static final int ERROR_8  = -8;
    public static final int ERROR_9  = -9;
    public static final int ERROR_10 = -10;

    /**
     * Each key's value is the literal text that both writer and reader must use. Renaming a
     * constant is harmless, but changing its text breaks matching with anything stored or compared
     * under the old text.
     */
    public static final String BT_ADDR_KEY      = "key_bt_addr";
    public static final String BT_RSSI_KEY      = "key_bt_rssi";
    public static final String THORIUM_RSSI_KEY = "key_thorium_rssi";
    public static final String TST_ID_KEY       = "key_tst_id";
    public static final String TST_LAT_KEY      = "key_tst_lat";
    public static final String TST_LON_KEY      = "key_tst_lon";
    public static final String TST_RSSI_KEY     = "key_tst_rssi";

    public static final String ALERT_DATE_SENT_TO_SATELLITE_KEY = "key_alert_date_sent_to_satellite";
    public static final String ALERT_LATITUDE_KEY               = "key_alert_latitude";
    public static final String ALERT_LONGITUDE_KEY              = "key_alert_longitude";
    public static final String ALERT_MESSAGE_TYPE_KEY           = "key_alert_message_type";
    public static final String ALERT_SILENT_KEY                 = "key_alert_silent_alert";
    public static final String ALERT_STATUS_KEY                 = "key_alert_status";
    public static final String ALERT_TYPE_KEY                   = "key_alert_type";
    /**
     * This text is the same as STRATEGY_KEY's, so an entry stored under one is found under the
     * other, and storing both in one place keeps only one value.
     */
    public static final String ALERT_STRATEGY_KEY               = "key_strategy";
    public static final String ALERT_EMAIL_TO_KEY              = "key_alert_email_to";
    public static final String ALERT_PHONE_TO_KEY              = "key_alert_phone_to";
    public static final String FISH_RECO_ID_KEY                = "key_fish_reco_id";
    public static final String ALERT_START_REF_ID_KEY          = "key_alert_start_ref_id";
    public static final String PROCESSING_FILE_KEY             = "key_processing_file";

    public static final String CLIENT_ID_KEY = "key_client_id";
    public static final String THORIUM_ID_KEY = "key_thoriumid";
    public static final String CM_ID_KEY = "key_cm_id";
    public static final String APID_KEY = "key_apid";
    public static final String IS_REGULATORY_KEY = "key_is_regulatory";
    public static final String MESSAGE_KEY = "key_message";
    public static final String REQUEST_TYPE_KEY = "key_request_type";
    public static final String REQUEST_IDS_KEY = "key_request_ids";
    public static final String REQUEST_CODE_KEY = "key_request_code";
    public static final String REQUEST_STATUS_KEY = "key_request_status";
    public static final String REQUEST_MESSAGE_KEY = "key_request_message";
    public static final String SENDING_OR_DOWNLOADING_KEY = "key_sending_or_downloading";
    public static final String THORIUM_X_COMPATIBILITY_KEY = "key_thorium_x_compatibility";
    public static final String THORIUM_X_SERVICE_VERSION_KEY = "key_thorium_x_current_service_version";
    public static final String THORIUM_X_IS_BOUND_KEY = "key_thorium_x_real_values_is_bound_to_service";
    public static final String THORIUM_X_RSSI_VALUES_KEY = "key_thorium_x_real_values_rssi_values";
    public static final String THORIUM_X_MODEM_ON_KEY = "key_thorium_x_real_values_modem_turned_on";
    public static final String THORIUM_X_LAST_GPS_TIME_KEY = "key_thorium_x_real_values_last_gps_time";
    public static final String THORIUM_X_SVC_RUNNING_TIME_KEY = "key_thorium_x_real_values_svc_running_time";

    public static final String DATA_COUNTER_KEY = "key_data_counter";
    public static final String MARLIN_WEATHER_RECEIVED_KEY = "key_marlin_weather_received";
    public static final String CM_CHANNEL_STRATEGY_TYPE_KEY = "key_cm_channel_strategy_type";
    public static final String STRATEGY_KEY = "key_strategy";
    public static final String EMAIL_KEY = "key_email";
    public static final String EMAIL_FROM_KEY = "key_email_from";
    public static final String EMAIL_SUBJECT_KEY = "key_email_subject";
    public static final String EMAIL_BODY_KEY = "key_email_body";
    public static final String EMAIL_DATE_KEY = "key_email_date";
    public static final String EMAIL_CC_KEY = "key_email_cc";
    public static final String CMD_RESP_KEY = "key_cmd_resp";
    public static final String SETUP_REPEATED_PDR_STATUS_KEY = "key_setup_repeated_pdr_status";
    public static final String MAILBOX_CHECK_STATUS_KEY = "key_mailbox_check_status";
    public static final String REPEATED_PDR_ENABLED_KEY = "key_repeated_pdr_enabled";
    public static final String REPEATED_PDR_FREQUENCY_KEY = "key_repeated_pdr_frequency";
    public static final String IRIDIUM_COVERAGE_ENABLED_KEY = "key_iridium_coverage_enabled";
    public static final String GPRS_STATUS_KEY = "key_gprs_status";
    public static final String CONNECTION_UPDATE_KEY = "key_connection_update";
    public static final String BEACON_TYPE_MANAGEMENT_KEY = "key_beacon_type_management";
    public static final String FORM_NAME_KEY = "key_formname";
    /**
     * The text does not follow the constant's name, so search by the text when tracing where this
     * entry is written or read.
     */
    public static final String VENDOR_VERSION_KEY = "key_clsaversion";
    public static final String REG_NAME_KEY = "key_reg_name";
    public static final String REG_ADDR_KEY = "key_reg_addr";
    public static final String REG_EMAIL_KEY = "key_reg_email";
    public static final String REG_APP_VERSION_KEY = "key_reg_app_version";
    public static final String REG_ANDROID_VERSION_KEY = "key_reg_android_version";
    public static final String REG_FORM_PACKAGE_VERSION_KEY = "key_reg_form_package_version";
    public static final String REG_REGISTRATION_TYPE_KEY = "key_reg_registration_type";
    public static final String REG_APP_PREVIOUS_VERSION_KEY = "key_reg_app_previous_version";
    public static final String REG_PREVIOUS_CODE_KEY = "key_reg_previous_code";
    public static final String ARGOS_SYNC_ACCOUNT_KEY = "key_argos_sync_account_parcelable";
    public static final String ARGOS_SYNC_TRANSMITTERS_KEY = "key_argos_sync_transmitters_parcelable";
    public static final String FILE_TYPE_KEY = "key_file_type";
    public static final String FILE_REQUEST_ID_KEY = "key_file_request_id";
    public static final String FILE_LOCAL_PATH_KEY = "key_file_local_path";
    public static final String FILE_LIST_LOCAL_PATH_KEY = "key_file_list_local_path";
    public static final String FILE_NAME_KEY = "key_file_name";
    public static final String FILE_INTERNET_KEY = "key_file_internet";
    public static final String FILE_URL_KEY = "key_file_url";
    public static final String COMMAND_CONFIG_FILE_TYPE_KEY = "key_command_config_file_type";
    public static final String COMMAND_CONFIG_REQUEST_ID_KEY = "key_command_config_request_id";
    public static final String ZONE_LIST_TYPE_KEY = "key_zone_list_type";
    public static final String ZONE_LIST_LOCAL_PATH_KEY = "key_zone_list_local_path";
    public static final String WEATHER_TYPE_KEY = "key_weather_type";
    public static final String WEATHER_ID_KEY = "key_weather_id";
    public static final String WEATHER_ZONE_KEY = "key_weather_zone";
    public static final String WEATHER_LAT_KEY = "key_weather_lat";
    public static final String WEATHER_LON_KEY = "key_weather_lon";
    public static final String WEATHER_FORECAST_KEY = "key_weather_forecast";


    public static final String LOC_AVAIL_KEY        = "key_loc_avail";
    public static final String LOC_LAT_KEY          = "key_loc_lat";
    public static final String LOC_LON_KEY          = "key_loc_lon";
    public static final String LOC_HEADING_KEY      = "key_loc_heading";
    public static final String LOC_SPEED_KEY        = "key_loc_speed";
    public static final String LOC_DATE_KEY         = "key_loc_date";
    public static final String LOC_SYSTEM_DATE_CHECK_KEY         = "key_loc_system_date_check";
    public static final String EMAIL_TO_KEY = "key_email_to";

    /**
     * These texts are upper case with a CM_SERVICE_ or CM_KEY_ prefix, unlike the lower-case key_
     * texts above, so anything matching them must use this exact case.
     */
    public static final String ACTION_NEW_LOCATION_DATA             = "CM_SERVICE_NEW_LOCATION_AVAILABLE_DATA";
    public static final String ACTION_TRITON_PARAMETER_SETTINGS     = "CM_SERVICE_TRITON_PARAMETER_SETTINGS";
    public static final String GET_TRITON_PARAMETER_SETTINGS_KEY = "CM_KEY_GET_TRITON_PARAMETER_SETTINGS";
    public static final String SET_TRITON_PARAMETER_SETTINGS_KEY = "CM_KEY_SET_TRITON_PARAMETER_SETTINGS";
    public static final String ACTION_TRITON_SEND_DTE_EVENT     = "CM_SERVICE_TRITON_SEND_DTE_EVENT";
    public static final String SEND_DTE_EVENT_STATUS_KEY = "CM_KEY_SEND_DTE_EVENT_STATUS";

    /**
     * Each diagnostics file name is its action text plus .txt, for example RunDiagnostics gives
     * RunDiagnostics.txt. The pairs are separate literals, so an action and its file name must be
     * changed together.
     */
    public static final String RUN_DIAGNOSTICS_ACTION = "RunDiagnostics";
    public static final String RUN_DIAGNOSTICS_FILE   = "RunDiagnostics.txt";
    public static final String RUN_DIAGNOSTICS_LIGHT_ACTION = "RunDiagnosticsLight";
    public static final String RUN_DIAGNOSTICS_LIGHT_FILE     = "RunDiagnosticsLight.txt";

    /**
     * Only 1 and 2 are defined; there is no INDEX_0.
     */
    public static final int INDEX_1 = 1;
    public static final int INDEX_2 = 2;

    public static final String SEND_MOCK_SERVICE_KEY = "CM_KEY_SEND_MOCK_SERVICE";

    /**
     * Ends with a colon and a space, so prefix + path reads as one message: with a.txt it gives
     * "File does not exist: a.txt". Code that checks for or strips this prefix depends on the
     * exact text.
     */
    public static final String FILE_NOT_FOUND_PREFIX = "File does not exist: ";

    /**
     * Declared as a short; the hex value is below 0x7FFF, the largest positive short, so it fits
     * without turning negative.
     */
    public static final short MAGIC_NUMBER = 0x4645;

    /**
     * Statuses run from 0 to 24 without gaps, so the largest value plus one, 25, is the number of
     * statuses.
     */
    public static final int STATUS_0  = 0;
    public static final int STATUS_1  = 1;
    public static final int STATUS_2  = 2;
    public static final int STATUS_3  = 3;
    public static final int STATUS_4  = 4;
    public static final int STATUS_5  = 5;
    public static final int STATUS_6  = 6;
    public static final int STATUS_7  = 7;
    public static final int STATUS_8  = 8;
    public static final int STATUS_9  = 9;
    public static final int STATUS_10 = 10;
    public static final int STATUS_11 = 11;
    public static final int STATUS_12 = 12;
    public static final int STATUS_13 = 13;
    public static final int STATUS_14 = 14;
    public static final int STATUS_15 = 15;
    public static final int STATUS_16 = 16;
    public static final int STATUS_17 = 17;
    public static final int STATUS_18 = 18;
    public static final int STATUS_19 = 19;
    public static final int STATUS_20 = 20;
    public static final int STATUS_21 = 21;
    public static final int STATUS_22 = 22;
    public static final int STATUS_23 = 23;
    public static final int STATUS_24 = 24;

    public static final int STATE_0 = 0;
    public static final int STATE_1 = 1;
    public static final int STATE_2 = 2;
    public static final int STATE_3 = 3;
    public static final int STATE_4 = 4;
    public static final int STATE_5 = 5;
    public static final int STATE_6 = 6;
    public static final int STATE_7 = 7;
    public static final int STATE_8 = 8;
    public static final int STATE_9 = 9;

    public static final int LEVEL_0 = 0;
    public static final int LEVEL_1 = 1;
    public static final int LEVEL_2 = 2;
    public static final int LEVEL_3 = 3;
    public static final int LEVEL_4 = 4;

    public static final int MODE_0 = 0;
    public static final int MODE_1 = 1;
    public static final int MODE_2 = 2;
    public static final int MODE_3 = 3;

    public static final int OPTION_0 = 0;
    public static final int OPTION_1 = 1;
    public static final int OPTION_2 = 2;
    public static final int OPTION_3 = 3;
    public static final int OPTION_4 = 4;
    public static final int OPTION_5 = 5;
    public static final int OPTION_6 = 6;
    public static final int OPTION_7 = 7;

    public static final int STEP_0 = 0;
    public static final int STEP_1 = 1;
    public static final int STEP_2 = 2;
    public static final int STEP_3 = 3;
    public static final int STEP_4 = 4;
    public static final int STEP_5 = 5;
    public static final int STEP_6 = 6;

    /**
     * Events start at 11 and run to 22, with no values from 0 to 10, so they are not zero-based.
     * Using one as an index needs 11 subtracted first: EVENT_15 minus 11 gives index 4.
     */
    public static final int EVENT_11 = 11;
    public static final int EVENT_12 = 12;
    public static final int EVENT_13 = 13;
    public static final int EVENT_14 = 14;
    public static final int EVENT_15 = 15;
    public static final int EVENT_16 = 16;
    public static final int EVENT_17 = 17;
    public static final int EVENT_18 = 18;
    public static final int EVENT_19 = 19;
    public static final int EVENT_20 = 20;
    public static final int EVENT_21 = 21;
    public static final int EVENT_22 = 22;

    /**
     * UNSIGNED_SHORT_RANGE is 2 to the 16th, the count of values from 0 to 65535, and
     * MAX_UNSIGNED_SHORT is one less. For example, (short) -1 & MAX_UNSIGNED_SHORT gives 65535,
     * and a value modulo UNSIGNED_SHORT_RANGE wraps 65536 back to 0.
     */
    public static final int UNSIGNED_SHORT_RANGE = 65536;
    public static final int MAX_UNSIGNED_SHORT   = 65535;

    public static final int PHASE_0 = 0;
    public static final int PHASE_1 = 1;
    public static final int PHASE_2 = 2;

    public static final int CHOICE_0 = 0;
    public static final int CHOICE_1 = 1;

    /**
     * Slots cover 0 to 15 without gaps. SLOT_5 is declared before SLOT_4, which has no effect
     * because only the values matter.
     */
    public static final int SLOT_0  = 0;
    public static final int SLOT_1  = 1;
    public static final int SLOT_2  = 2;
    public static final int SLOT_3  = 3;
    public static final int SLOT_5  = 5;
    public static final int SLOT_4  = 4;
    public static final int SLOT_6  = 6;
    public static final int SLOT_7  = 7;
    public static final int SLOT_8  = 8;
    public static final int SLOT_9  = 9;
    public static final int SLOT_10 = 10;
    public static final int SLOT_11 = 11;
    public static final int SLOT_12 = 12;
    public static final int SLOT_13 = 13;
    public static final int SLOT_14 = 14;
    public static final int SLOT_15 = 15;

    /**
     * INTERVAL_1500 is a short while the others are ints. Each value fits its type, and the short
     * widens to int unchanged when mixed with the others. No unit is fixed here.
     */
    public static final int INTERVAL_8000     = 8000;
    public static final int INTERVAL_2000     = 2000;
    public static final short INTERVAL_1500   = 1500;
    /**
     * 20000000 is below the int maximum of 2147483647, but multiplying it by 108 or more overflows
     * an int, since times 107 is 2140000000 and times 108 is 2160000000. Widen to long before such
     * arithmetic.
     */
    public static final int LIMIT_20000000    = 20000000;
    public static final int INTERVAL_300000   = 300000;

}
