/*
 * Holds a project's registration, GPS, profile-update, Bluetooth and data-consumption values as
 * final fields, each tied by @FieldBinding to a preference key declared above it. The constructor
 * only fills in defaults. The public methods never change these fields; they write straight to the
 * store that a subclass returns from getPreferences(), so that store is where new values land.
 * DateConverter turns the Date field named in @ClassField into text and back with one fixed
 * pattern.
 */
package com.belvaren.datacounter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belvaren.annotations.ClassField;
import com.belvaren.annotations.FieldBinding;
import com.belvaren.annotations.MethodMarker;
import com.belvaren.log.AppLogger;
import com.belvaren.prefs.MultiProcessPreferences;

import app.iridium.model.impl.NetworkStatus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Implementation of the model class containing the registration data of a project.
 *
 * Meant to be extended; subclasses provide the preferences store.
 */
public abstract class RegistrationData {
    // Preference keys
    private final static String usernameKey = "SHARED_PREF_KEY_REGISTRATION_USERNAME";
    private final static String userAddressKey = "SHARED_PREF_KEY_REGISTRATION_USERADDRESS";
    private final static String userEmailKey = "SHARED_PREF_KEY_REGISTRATION_USEREMAIL";
    /**
     * This is the only public key, so code outside this class can address the stored registration
     * id directly. setThoriumId writes an int under it.
     */
    public final static String thoriumIdKey = "SHARED_PREF_KEY_REGISTRATION_THORIUMID";
    /**
     * The trailing space is part of the key, as it is for the two keys below, so anything that
     * reads or writes this value must use this exact string.
     */
    private final static String appVersionKey = "SHARED_PREF_KEY_REGISTRATION_APP_VERSION ";
    private final static String androidVersionKey = "SHARED_PREF_KEY_REGISTRATION_ANDROID_VERSION ";
    private final static String formPackageVersionKey = "SHARED_PREF_KEY_REGISTRATION_FORM_PACKAGE_VERSION ";
    private final static String registrationDateKey = "SHARED_PREF_KEY_REGISTRATION_DATE";
    private final static String registrationTimeKey = "SHARED_PREF_KEY_REGISTRATION_TIME";
    private final static String formConfigReceivedKey = "PREF_REGISTRATION_FORMCONFIG_RECEIVED";
    // GPS data
    private final static String sogKey = "txt_sog";
    private final static String cogKey = "txt_cog";
    private final static String latKey = "txt_lat";
    private final static String longKey = "txt_long";
    private final static String gpsDateKey = "txt_gpsDate";
    private final static String gpsTimeKey = "txt_gpsTime";
    // Last update date
    private final static String lastUpdateDateKey = "last_update_date";
    // System date check
    private final static String lastSystemDateCheckKey = "SHARED_PREF_KEY_LAST_SYSTEM_DATE_CHECK";
    // Profile update
    private final static String profileUpdateLastDateKey = "SHARED_PREF_KEY_PROFILE_UPDATE_LAST_DATE";
    private final static String profileUpdateNbTriesKey = "SHARED_PREF_KEY_PROFILE_UPDATE_NB_TRIES";
    private final static String emailAddressPrefixKey = "SHARED_PREF_KEY_EMAIL_ADDRESS_PREFIX";
    // Bluetooth
    private final static String bluetoothNameKey = "SHARED_PREF_KEY_REGISTRATION_BLUETOOTHNAME";
    private final static String bluetoothMacKey = "SHARED_PREF_KEY_REGISTRATION_BLUETOOTHMAC";
    // Data consumption
    private final static String iridiumDataLimitKey = "SHARED_PREF_KEY_DATA_CONSUMPTION_IRIDIUM_DATA_LIMIT";
    private final static String dataLimitTimestampKey = "SHARED_PREF_KEY_DATA_CONSUMPTION_DATA_LIMIT_TIMESTAMP";
    private final static String dataLimit80ReachedKey = "SHARED_PREF_KEY_DATA_CONSUMPTION_DATA_LIMIT_80_REACHED";
    private final static String DATA_LIMIT_100_REACHED_KEY = "SHARED_PREF_KEY_DATA_CONSUMPTION_DATA_LIMIT_100_REACHED";
    private final static String GPRS_STATUS_KEY = "SHARED_PREF_KEY_GPRS_STATUS";

    /**
     * A String representation of the date of the registration.
     */
    @FieldBinding(name = RegistrationData.registrationDateKey)
    protected final String registrationDate;

    /**
     * setRegistrationDateTime writes this as HH:mm:ss, next to the date in yyyy/MM/dd form.
     */
    @FieldBinding(name = RegistrationData.registrationTimeKey)
    protected final String registrationTime;

    /**
     * The name of the bluetooth device
     */
    @FieldBinding(name = RegistrationData.bluetoothNameKey)
    protected final String bluetoothName;

    /**
     * The registration id.
     */
    @FieldBinding(name = RegistrationData.thoriumIdKey)
    protected final String thoriumId;

    /**
     * The registered user name.
     */
    @FieldBinding(name = RegistrationData.usernameKey)
    protected final String userName;

    /**
     * The registered user address.
     */
    @FieldBinding(name = RegistrationData.userAddressKey)
    protected final String userAddress;

    /**
     * The user email address entered during the registration.
     */
    @FieldBinding(name = RegistrationData.userEmailKey)
    protected final String userEmail;

    /**
     * The speed over ground
     */
    @FieldBinding(name = RegistrationData.sogKey)
    protected final String sog;

    /**
     * The course Over ground
     */
    @FieldBinding(name = RegistrationData.cogKey)
    protected final String cog;

    /**
     * The latitude
     */
    @FieldBinding(name = RegistrationData.latKey)
    protected final String lat;

    /**
     * The longitude
     */
    @FieldBinding(name = RegistrationData.longKey)
    protected final String lng;

    /**
     * The GPS date
     */
    @FieldBinding(name = RegistrationData.gpsDateKey)
    protected final String gpsDate;

    /**
     * The GPS time
     */
    @FieldBinding(name = RegistrationData.gpsTimeKey)
    protected final String gpsTime;

    /**
     * The time of the last update
     */
    @FieldBinding(name = RegistrationData.lastUpdateDateKey)
    protected final long lastUpdateDate;

    /**
     * The application version.
     */
    @FieldBinding(name = RegistrationData.appVersionKey)
    protected final String appVersion;

    /**
     * The form package version
     */
    @FieldBinding(name = RegistrationData.formPackageVersionKey)
    protected final String formPackageVersion;

    /**
     * The Android operating  system version
     */
    @FieldBinding(name = RegistrationData.androidVersionKey)
    protected final String androidVersion;

    /**
     * The email address prefix.
     */
    @FieldBinding(name = RegistrationData.emailAddressPrefixKey)
    protected final String emailAddressPrefix;

    /**
     * The last date of the last update of the user profile
     */
    @FieldBinding(name = RegistrationData.profileUpdateLastDateKey)
    protected long profileUpdateLastDate;

    /**
     * The number of tries to update the user profile
     */
    @FieldBinding(name = RegistrationData.profileUpdateNbTriesKey)
    protected final int profileUpdateNbTries;

    /**
     * Last time that the system date was checked.
     */
    @FieldBinding(name = RegistrationData.lastSystemDateCheckKey)
    @ClassField(DateConverter.class)
    protected final Date lastSystemDateCheck;

    /**
     * The Bluetooth MAC address
     */
    @FieldBinding(name = RegistrationData.bluetoothMacKey)
    protected final String bluetoothMac;

    /**
     * Indicates whether or not the form config is received.
     */
   @FieldBinding(name = RegistrationData.formConfigReceivedKey)
    protected final boolean formConfigReceived;

    /**
     * The Iridium data limit.
     */
    @FieldBinding(name = RegistrationData.iridiumDataLimitKey)
    protected final int iridiumDataLimit;

    /**
     * The constructor default of -1 marks this timestamp as not yet set.
     */
    @FieldBinding(name = RegistrationData.dataLimitTimestampKey)
    protected final long dataLimitTimestamp;

    /**
     * This flag and the one below are separate booleans rather than one level, and both default to
     * false.
     */
    @FieldBinding(name = RegistrationData.dataLimit80ReachedKey)
    protected final boolean dataLimit80Reached;

    @FieldBinding(name = RegistrationData.DATA_LIMIT_100_REACHED_KEY)
    protected final boolean dataLimit100Reached;

    /**
     * Stores the integer code of a NetworkStatus.NetworkState rather than the enum, so it fits an
     * int preference. The default is the NOT_ACTIVATED code.
     */
    @FieldBinding(name = RegistrationData.GPRS_STATUS_KEY)
    protected final int gprsStatus;

    /**
     * Sets every final field to a default: -1 for the timestamps and the data limit to mean no
     * value yet, 0 tries, false flags, empty strings for the id and version texts, and null for
     * the other strings and the date. Readers must expect both -1 and null.
     */
    public RegistrationData() {
        thoriumId = "";
        userAddress = null;
        userEmail = null;
        userName = null;
        gpsDate = null;
        gpsTime = null;
        sog = null;
        cog = null;
        lat = null;
        lng = null;
        lastUpdateDate = -1L;
        appVersion = "";
        androidVersion = "";
        formPackageVersion = "";
        emailAddressPrefix = "";
        profileUpdateLastDate = -1L;
        profileUpdateNbTries = 0;
        lastSystemDateCheck = null;
        registrationDate = null;
        registrationTime = null;
        bluetoothName = null;
        formConfigReceived = false;
        bluetoothMac = null;
        iridiumDataLimit = -1;
        dataLimitTimestamp = -1;
        dataLimit80Reached = false;
        dataLimit100Reached = false;
        gprsStatus = NetworkStatus.NetworkState.NOT_ACTIVATED.getCode();
    }

    /**
     * Stores the id as an int under thoriumIdKey. The thoriumId field of this object keeps its
     * current value.
     */
    public void setThoriumId(int thoriumId) {
        getPreferences().putInt(RegistrationData.thoriumIdKey, thoriumId);
    }

    /**
     * Reads the stored count (0 when absent) and writes it back plus one. With nothing stored, the
     * first call stores 1 and a second stores 2.
     */
    public void incrementProfileUpdateNbTries() {
        int nbTries = getPreferences().getInt(profileUpdateNbTriesKey, 0);
        nbTries++;
        getPreferences().putInt(profileUpdateNbTriesKey, nbTries);
    }

    /**
     * Writes 0, the same value that the constructor and incrementProfileUpdateNbTries treat as no
     * tries.
     */
    public void resetProfileUpdateNbTries() {
        getPreferences().putInt(profileUpdateNbTriesKey, 0);
    }

    /**
     * Stores the current wall-clock time in epoch milliseconds, the value read back through the
     * long lastUpdateDate binding.
     */
    public void updateLastUpdateDate() {
        getPreferences().putLong(lastUpdateDateKey, System.currentTimeMillis());
    }

    /**
     * Uses the same epoch-millisecond clock as updateLastUpdateDate, so the two stored times can
     * be compared directly.
     */
    public void updateProfileUpdateDate() {
        getPreferences().putLong(profileUpdateLastDateKey, System.currentTimeMillis());
    }

    public void setRegistrationDateTime(@NonNull Date now) {
        // The formatters are built on each call, so no SimpleDateFormat instance is shared between
        // callers. Locale.ENGLISH keeps the digits fixed whatever the device locale is.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH);
        final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
        final String registrationDate = dateFormat.format(now);
        // Both strings come from the same Date, so the stored date and time describe one instant,
        // in the default time zone of the JVM.
        final String registrationTime = timeFormat.format(now);

        getPreferences().putString(RegistrationData.registrationDateKey, registrationDate);
        getPreferences().putString(RegistrationData.registrationTimeKey, registrationTime);
    }

    /**
     * Subclasses supply the store that every write in this class goes through. It is fetched again
     * on each call and must not be null.
     */
    @NonNull
    protected abstract MultiProcessPreferences getPreferences();

    protected static class DateConverter {
        private static final String TAG = RegistrationData.DateConverter.class.getSimpleName();
        /**
         * One pattern serves both parsing and formatting: year.month.day, an era designator, the
         * literal word at, 24-hour time and a time-zone name, with English names for the era and
         * the zone.
         */
        private final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
                "yyyy.MM.dd G 'at' HH:mm:ss z",
                Locale.ENGLISH
        );

        /**
         * Returns null both for null input and for text that does not fit DATE_FORMAT. A parse
         * failure is logged with its stack trace rather than thrown, so callers get null for a
         * missing value and for a broken one alike.
         */
        @MethodMarker
        @Nullable
        public static Date parseDate(String datestring) {
            if (datestring != null) {
                try {
                    return DATE_FORMAT.parse(datestring);
                } catch (ParseException e) {
                    AppLogger.errorWithStackTrace(TAG, "Cannot parse date in cache", e);
                    return null;
                }
            } else {
                return null;
            }
        }

        /**
         * Null passes through as null. Any other Date is rendered with DATE_FORMAT, which stops at
         * seconds, so milliseconds are dropped from the text.
         */
        @MethodMarker
        @Nullable
        public static String formatDate(Date date) {
            if (date != null) {
                return DATE_FORMAT.format(date);
            } else {
                return null;
            }
        }
    }
}
