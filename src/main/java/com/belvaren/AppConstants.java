/*
 * Collects the app's shared constants in one holder that cannot be instantiated: storage paths,
 * file names, preference keys with their defaults, intent actions and extras, alarm actions,
 * command strings and small numeric markers. The path fields are static finals computed once, when
 * the class is initialized. Each joins Environment.getExternalStorageDirectory() or
 * Collect.ODK_ROOT with fixed segments, so it reflects the storage root at that moment. Several
 * fields are built from fields declared above them, which works because Java initializes static
 * fields in textual order. Nothing here reads or writes state after initialization.
 */
package com.belvaren;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;

import org.raltalor.collect.android.Collect;

public class AppConstants {
	/**
	 * For example, with an external storage root of /storage/emulated/0 this yields
	 * /storage/emulated/0/thorium. The address book and map zone paths below extend that string.
	 */
	public static final String THORIUM_DIR_PATH = Environment.getExternalStorageDirectory() + File.separator + "thorium";
    public static final String ADDRESS_BOOK_DIR_PATH = THORIUM_DIR_PATH + File.separator + "address_book";
    /**
     * Two segments are appended here, giving <root>/thorium/maps/zones.
     */
    public static final String MAPS_ZONES_DIR_PATH = THORIUM_DIR_PATH + File.separator + "maps" + File.separator + "zones";
    /**
     * Unlike the other paths, the segments after the root are joined with literal '/' characters
     * inside one string rather than with File.separator. On Android both give the same separator,
     * so the resulting path has the same form.
     */
    public static final String IRIDIUM_SERVICE_DIR_PATH = Environment.getExternalStorageDirectory() + File.separator + "Documents/cls/thoriumx/IridiumService";
    /**
     * Builds the same string as THORIUM_DIR_PATH. The log and backup directories below derive from
     * this field, while the address book and maps paths derive from THORIUM_DIR_PATH, so changing
     * only one of the two would split the thorium tree.
     */
    public static final String THORIUM_ROOT_PATH = Environment.getExternalStorageDirectory() + File.separator + "thorium";
    public static final String LOG_DIR_PATH = THORIUM_ROOT_PATH + File.separator + "log";
    /**
     * Data and settings backups are sibling folders under <root>/thorium/backup.
     */
    public static final String DATA_BACKUP_DIR_PATH = THORIUM_ROOT_PATH + File.separator + "backup" + File.separator + "data";
    public static final String SETTINGS_BACKUP_DIR_PATH = THORIUM_ROOT_PATH + File.separator + "backup" + File.separator + "settings";
    /**
     * Sits directly under the storage root, outside the thorium tree.
     */
    public static final String UNHANDLED_DIR_PATH = Environment.getExternalStorageDirectory() + File.separator + "unhandled";
    /**
     * Full path to a file inside the address book directory. The *_FILE constants next to it are
     * bare file names that callers must join with a directory themselves.
     */
    public static final String ADDRESS_BOOK_CONTACTS_PATH = ADDRESS_BOOK_DIR_PATH + File.separator + "address_book.contacts";
    public static final String BOOK_UPDATE_CONTACTS_FILE = "book_update.contacts";
    public static final String WHITELIST_CONTACTS_PATH = ADDRESS_BOOK_DIR_PATH + File.separator + "whitelist.contacts";
    public static final String WHITELIST_UPDATE_CONTACTS_FILE = "whitelist_update.contacts";
    public static final String SHARED_PREFERENCES_FILE_NAME = "shared_preferences";
    public static final String MULTI_PROCESS_PREFERENCES_NAME = "clsa_multi_process_preferences";

    /**
     * Chooses Context.MODE_MULTI_PROCESS on API level 11 (Honeycomb) and later, and falls back to
     * MODE_PRIVATE on older devices. The lint suppression covers the use of a constant newer than
     * the minimum SDK. Such an int constant is inlined at compile time, so the older branch never
     * touches it at run time.
     */
    @SuppressLint("InlinedApi")
    public static final int MULTI_PROCESS_MODE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? Context.MODE_MULTI_PROCESS
            : Context.MODE_PRIVATE;

    // timing constants
    public static final String TIMING_SHARED_PREF_KEY = "timing_shared_pref";
    /**
     * Each key names a stored timing value. The *_DEFAULT_MS constants below give 500 ms fallbacks
     * for the on-event, open-session, CM service and BT status keys. The BT enable and BT init
     * keys have no matching default in this class.
     */
    public static final String TIMING_THORIUM_ON_EVENT_KEY = "timing_thorium_on_event_key";
    public static final String TIMING_THORIUM_OPEN_SESSION_KEY = "timing_thorium_open_session_key";
    public static final String TIMING_CMSERVICE_KEY = "timing_cmservice_key";
    public static final String TIMING_CMSERVICE_BT_ENABLE_KEY = "timing_cmservice_bt_enable_key";
    public static final String TIMING_BT_INIT_KEY = "timing_bt_init_key";
    public static final String TIMING_BT_STATUS_KEY = "timing_bt_status_key";


    public static final int TIMING_THORIUM_ON_EVENT_DEFAULT_MS=500;
    public static final int TIMING_THORIUM_OPEN_SESSION_DEFAULT_MS=500;
    public static final int TIMING_CMSERVICE_DEFAULT_MS=500;
    public static final int TIMING_BT_STATUS_DEFAULT_MS=500;
    public static final String FORM_CONFIG_PROPERTIES_FILE = "formconfig.properties";
    public static final String TCPIP_CONFIG_PROPERTIES_FILE = "tcpipconfig.properties";

    /**
     * General durations in milliseconds: 1000 ms, one second, and a shorter 200 ms.
     */
    public static  final int TIMING_DEFAULT_MS= 1000;
    public static  final int TIMING_SHORT_DEFAULT_MS= 200;

    // Sentinelle values constants
    public static final int INVALID_VALUE_SENTINEL=-19;
    /**
     * Marker values meant to be compared with == against these constants. A real value equal to
     * either one would be taken for the marker.
     */
    public static final int LARGE_SENTINEL_VALUE=999999999;

    /**
     * SimpleDateFormat-style pattern: four-digit year, month and day separated by dots, then the
     * era designator G, the quoted literal word at, and finally the time as 24-hour HH:mm:ss.
     */
    public static final String DATE_TIME_FORMAT="yyyy.MM.dd G 'at' HH:mm:ss";

    // Configuration file constants
    public static final String FORMS_CONFIG_DIR_NAME = "FormsConfig";
    /**
     * Both ODK paths hang off Collect.ODK_ROOT. Its value is captured when this class is
     * initialized, so any later change to it is not reflected here.
     */
    public static final String ODK_UPDATE_DIR_PATH = Collect.ODK_ROOT + File.separator + "update";
    public static final String ODK_BINARY_DIR_PATH = Collect.ODK_ROOT + File.separator + "binary";

    //ErrorLog File name
    public static final String ERROR_LOG_FILE="ErrorLog.log";
    /**
     * Bare log file names with no directory; the caller decides where they live.
     */
    public static final String COMM_LOG_FILE="Comm.log";
    public static final String CM_ERROR_LOG_FILE = "ErrorLog_CM.log";

    /**
     * Relative path FormsConfig/formconfig.properties, joined with the platform separator. It must
     * be resolved against a base directory before use.
     */
    public static final String FORM_CONFIG_PROPERTIES_PATH = FORMS_CONFIG_DIR_NAME + File.separator + FORM_CONFIG_PROPERTIES_FILE;

    public static final String NOAA_FORECAST_ZONES_FILE = "Weather_NOAA_ForecastZones.csv";
    public static final String CANADA_FORECAST_ZONES_FILE = "Weather_Canada_ForecastZones.csv";
    public static final String NDBC_NWS_WEATHER_FILE = "Weather_NDBC_NWS.csv";

    /**
     * Named small integers. VALUE_ZERO and VALUE_ONE hold the same numbers as MODE_OFF and MODE_ON
     * below, but they are separate constants.
     */
    public static final int VALUE_ZERO = 0;
    public static final int VALUE_ONE = 1;
    public static final int VALUE_TWO = 2;

    //Alarm manager
    public static final String DATA_CONSUMPTION_ALARM_ACTION = "com.belvaren_marlin.DATA_CONSUMPTION_ALARM";
    /**
     * Action strings for alarms and broadcasts. A receiver matches only when its intent filter
     * lists exactly the same string, so any change here must be mirrored wherever the action is
     * registered.
     */
    public static final String CHECK_MAILBOX_ALARM_ACTION = "com.belvaren_marlin.CHECK_MAILBOX_ALARM";
    public static final String LOCATION_ALARM_ACTION = "com.belvaren_marlin.LOCATION_ALARM";
    public static final String MARLIN_WEATHER_ALERT_ACTION = "com.belvaren_marlin.action.marlinweatheralert";
    public static final String MARLIN_WEATHER_ALERT_DELETE_ACTION = "com.belvaren_marlin.action.marlinweatheralertdelete";

    //IridiumNomad Service Core class name
    public static final String IRIDIUM_NOMAD_SERVICE_CLASS = "cls.thoriumx.iridiumNomadService";
    /**
     * Class names held as plain strings. Renaming or moving the named class is not caught by the
     * compiler, so these must be updated by hand.
     */
    public static final String IRIDIUM_NOMAD_SERVICE_CORE_CLASS  = "cls.thoriumx.iridiumNomadService.IridiumNomadServiceCore";

	/**
	 * Each of these intent actions and extras uses its own constant name as its value, so the
	 * strings stay unique within this class as long as the names do.
	 */
	public static final String INTENT_ACTION_WEATHER_REPORT_VIEW = "INTENT_ACTION_WEATHER_REPORT_VIEW";
    public static final String INTENT_ACTION_EMAIL_COMPOSE_NEW = "INTENT_ACTION_EMAIL_COMPOSE_NEW";
    public static final String INTENT_ACTION_EMAIL_COMPOSE_REPLY = "INTENT_ACTION_EMAIL_COMPOSE_REPLY";
    public static final String INTENT_ACTION_EMAIL_COMPOSE_REPLY_ALL = "INTENT_ACTION_EMAIL_COMPOSE_REPLY_ALL";
    public static final String INTENT_ACTION_EMAIL_COMPOSE_FORWARD = "INTENT_ACTION_EMAIL_COMPOSE_FORWARD";
    public static final String INTENT_ACTION_EMAIL_COMPOSE_CUSTOMER_SUPPORT = "INTENT_ACTION_EMAIL_COMPOSE_CUSTOMER_SUPPORT";
    public static final String INTENT_ACTION_EMAIL_VIEW = "INTENT_ACTION_EMAIL_VIEW";
    public static final String INTENT_ACTION_EMAIL_COMPOSE_DRAFT = "INTENT_ACTION_EMAIL_COMPOSE_DRAFT";

    public static final String INTENT_ACTION_CURACAO_OVER_LIMIT = "INTENT_ACTION_CURACAO_OVER_LIMIT";
    public static final String INTENT_EXTRA_THORIUM_AVAILABLE = "INTENT_EXTRA_THORIUM_AVAILABLE";

    // Key store
    public static final String KEY_STORE_PASSWORD = "<KEY_STORE_PASSWORD>";
    /**
     * Store and alias names identify entries in a key store. Entries saved under the current names
     * can no longer be looked up if these strings change.
     */
    public static final String THORIUM_KEY_STORE_NAME = "THORIUM_KEY_STORE";
    public static final String ENCRYPTION_KEY_ALIAS_PIROP_OBSERVERS = "ALIAS_ENCRYPTION_KEY_PIROP_OBSERVERS";
    public static final String ENCRYPTION_KEY_ALIAS_ARGOS_INTEGRATION = "ALIAS_ENCRYPTION_KEY_ARGOS_INTEGRATION";
    public static final String CANT_CONNECT_THORIUMX_ACTION = "action.cantConnectToThoriumXService";

    public static final String SHARED_PREF_VERSION_KEY = "SHARED_PREF_VERSION";
    public static final String SHARED_PREF_KEY_ENCRYPTION_ENABLED ="SHARED_PREF_KEY_ENCRYPTION_ENABLED";

    /**
     * Command payloads written as key=value text, all sharing the command= prefix.
     */
    public static final String COMMAND_ENABLE_WHITELIST="command=enable_whitelist";
    public static final String COMMAND_DISABLE_WHITELIST="command=disable_whitelist";
    public static final String COMMAND_DELETE_ALL_DATA = "command=delete_all_data";

    /**
     * Two consecutive request codes, kept distinct so the result of each request can be told apart
     * from the other.
     */
    public static final int REQUEST_CODE_FIRST = 167;
    public static final int REQUEST_CODE_SECOND = 168;

    //Lat Long Pin keys
    public static final String PIN_LATITUDE_KEY = "PIN_LATITUDE";
    public static final String PIN_LONGITUDE_KEY = "PIN_LONGITUDE";
    public static final String PIN_MARKER_TITLE_KEY = "PIN_MARKER_TITLE";
    public static final String PIN_MARKER_DESCRIPTION_KEY = "PIN_MARKER_DESCRIPTION";

    public static final String MPRO_ACTIVITIES_KEY = "MPROActivities";
    public static final String FORMS_KEY = "Forms";
    public static final String ROW_ID_COLUMN = "rowid";
    public static final String TITLE_KEY = "title";
    public static final String DECLARATION_KEY = "decla";
    public static final String CATEGORY_KEY = "category";
    public static final String REGIONS_KEY = "Regions";
    public static final String LINE_KEY = "line";
    public static final String FORM_CONFIG_NAME = "formconfig";
    public static final String TCPIP_CONFIG_NAME = "tcpipconfig";
    public static final String CLSA_WEATHER_DIR_NAME = "clsaweather";
    public static final String CLSA_FORMS_DIR_NAME = "clsaforms";

    /**
     * 2 minutes × 60 s × 1000 ms = 120000 ms, as a long.
     */
    public static final long TWO_MINUTES_MS = 120000L;
    public static final String FAILED_SUBMISSION_ALERT_DELAY_KEY = "FailedSubmissionAlertDelay";
    public static final String LOCATION_CHECK_KEY = "LocationCheck";
    public static final String LOCATION_CHECK_INTERVAL_KEY = "LocationCheckInterval";

    //Vietnam default Fish recommendations value.
    public static final String FISH_RECOMMENDATIONS_VIETNAM_DEFAULT_TYPE = "FISH_RECOMMENDATIONS_TYPE_VIETNAM_DEFAULT";

    public static final String INTENT_ACTION_EMAIL_MAP_SHARE_CURRENT_LOCATION = "INTENT_ACTION_EMAIL_MAP_SHARE_CURRENT_LOCATION";
    public static final String INTENT_ACTION_EMAIL_MAP_PIN = "INTENT_ACTION_EMAIL_MAP_PIN";
    public static final String SETTINGS_USER_PREFERENCE_KEY = "settings_user_preference";
    public static final String SETTINGS_GEAR_KEY = "app.settings_gear";
    public static final String SETTINGS_ZONE_KEY = "app.settings_zone";
    public static final String SETTINGS_FAD_KEY = "app.settings_fad";
    public static final String SETTINGS_TRA_KEY = "app.settings_tra";
    public static final String SETTINGS_NO_FISHING_KEY = "app.settings_nofishing";
    public static final String HOME_DATE_FORMAT_KEY = "home_date_format";

    public static final String TEMPLATE_KEY = "Template";
    public static final String DRAFT_KEY = "Draft";
    public static final String CONFIG_KEY = "Config";
    public static final String DELETE_KEY = "Delete";
    public static final String VISIBLE_VALUE = "visible";
    public static final String HIDDEN_VALUE = "hidden";
    public static final String DELETED_VALUE = "deleted";

    public static final String INTENT_EXTRA_FORM_NAME_OVER_LIMIT = "INTENT_EXTRA_FORM_NAME_OVER_LIMIT";
    public static final String INTENT_EXTRA_NOTIFICATION_ID_OVER_LIMIT = "INTENT_EXTRA_NOTIFICATION_ID_OVER_LIMIT";
    public static final String INTENT_ACTION_EFORM_OVER_SIZE_LIMIT = "INTENT_ACTION_EFORM_OVER_SIZE_LIMIT";
    /**
     * Fixed message text only. No size is measured here, and the 2 kb figure exists only inside
     * the string.
     */
    public static final String EFORM_SIZE_OVER_2KB_MESSAGE = "Eform size over 2kb";
    public static final String ERROR_PROCESSING_FORM_MESSAGE = "Error processing form";
    // Developer mode keys
    public static final String INTENT_EXTRA_DEVELOPER_MODE_FORMS_CHOOSE_FORMS_DATA = "INTENT_EXTRA_DEVELOPER_MODE_FORMS_CHOOSE_FORMS_DATA";
    public static final String INTENT_EXTRA_DEVELOPER_MODE_MODULES_TITLE = "INTENT_EXTRA_DEVELOPER_MODE_MODULES_TITLE";
    public static final String INTENT_EXTRA_DEVELOPER_MODE_MODULES_VALUE = "INTENT_EXTRA_DEVELOPER_MODE_MODULES_VALUE";
    public static final String SHARED_PREF_KEY_TRIP_PREFIX = "SHARED_PREF_KEY_TRIP_PREFIX";

    public static final String SHARED_PREF_KEY_REGISTRATION_COMPLETE = "SHARED_PREF_KEY_REGISTRATION_ISREGISTRATIONCOMPLETE";
    public static final String SHARED_PREF_KEY_WHITELIST_EMAILS = "SHARED_PREF_KEY_WHITELIST_EMAILS";
    public static final String SHARED_PREF_KEY_IS_OUTGOING_EMAIL_WHITELIST_ACTIVATED = "SHARED_PREF_KEY_IS_OUTGOING_EMAIL_WHITELIST_ACTIVATED";
    public static final String SHARED_PREF_KEY_LOG_FILE_ENABLED = "SHARED_PREF_KEY_LOG_FILE_ISENABLED";
    public static final String SEMICOLON_SEPARATOR = ";";
    /**
     * Integer switch values: 0 for off, 1 for on.
     */
    public static final int MODE_OFF = 0;
    public static final int MODE_ON = 1;

    public static final String NOTIFICATION_ACTION_KEY = "action_notification";

    /**
     * Text forms of booleans, identical to what Boolean.toString produces, so Boolean.parseBoolean
     * reads them back to the same values.
     */
    public static final String TRUE_STRING = "true";
    public static final String FALSE_STRING = "false";

    /**
     * Both thresholds are currently 150. They are separate constants, so changing one leaves the
     * other as it is.
     */
    public static final int THRESHOLD_PRIMARY= 150;
    public static final int THRESHOLD_SECONDARY= 150;

    /**
     * Lower-case identifiers for the three connection kinds.
     */
    public static final String INTERNET_CONNECTION_TYPE = "internet";
    public static final String SATELLITE_CONNECTION_TYPE = "satellite";
    public static final String CELLULAR_CONNECTION_TYPE = "cellular";
    public static final String DEBUG_STRING = "debug";
    public static final String LOCATION_UPDATE_ACTION = "com.belvaren_marlin.action.location_update";

    /**
     * Private and empty, so the class cannot be instantiated and serves only as a holder for its
     * static fields.
     */
    private AppConstants() {
    } 	
}
