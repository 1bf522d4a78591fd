/*
 * Holds one alert: its message type, recipients, position, send and acknowledgement times, silent
 * and status flags, and database ids. The constructors that take recipient text split it into
 * emailAddresses and phoneNumbers through parseEmails and parsePhones. The startRefId constructors
 * skip that step and leave both lists null. fromCursor rebuilds an alert from a database row by
 * column name, and toBundle copies the non-null fields into a Bundle under fixed keys, while
 * formatDate turns a timestamp into a localized date-and-time string through DateUtils.
 */
package com.belvaren.contact.model;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;

import com.belvaren.log.AppLogger;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class Alert implements Serializable {

    private static final String TAG = "Alert";

    /**
     * Source-only annotation with no members, placed on the messageType parameter of each
     * constructor.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface AlertSource {
    }

    /**
     * Normal mode
     */
    public static final int MESSAGE_TYPE_NORMAL = 0;

    /**
     * Distress mode
     */
    public static final int MESSAGE_TYPE_DISTRESS = 1;

    public static final int MESSAGE_TYPE_2 = 2;

    public static final int MESSAGE_TYPE_3 = 3;

    public static final int MESSAGE_TYPE_4 = 4;

    public static final int MESSAGE_TYPE_5 = 5;

    public static final int MESSAGE_TYPE_6 = 6;

    public static final int MESSAGE_TYPE_7 = 7;


    public static final int ALERT_STATUS_0 = 0;

    public static final int ALERT_STATUS_1 = 1;

    public static final int ALERT_STATUS_2 = 2;


    public static final int SILENT_FLAG_0 = 0;

    public static final int SILENT_FLAG_1 = 1;


    /**
     * Set only through setRowId, which fromCursor calls with the row's _id column.
     */
    private Long rowId;
    private Integer messageType;
    private Long startRefId;
    private String alertType;
    private String emailToText;
    private String phoneToText;
    /**
     * The shorter constructors pass -1 here and for receivedAckDate when no time is given.
     */
    private long sentToSatelliteDate;
    private long receivedAckDate;
    private String latitude;
    private String longitude;
    private Integer silentAlert;
    private Integer alertStatus;
    private String contactName;

    /**
     * Built by parseEmails in the text constructors; stays null for alerts made through the
     * startRefId constructors, as does phoneNumbers.
     */
    private ArrayList<String> emailAddresses;
    private ArrayList<String> phoneNumbers;

    private Long clientId;
    private Long cmId;

    private static final DateFormat DATE_FORMAT = SimpleDateFormat.getDateTimeInstance(
            DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());

    public static final String EMAIL_SEPARATOR = ";";
    public static final String PHONE_SEPARATOR = ";";
    public static final String FIELD_SEPARATOR = ";";
    public static final String SPACER = "  ";


    @SuppressWarnings("unused")
    public Alert(@AlertSource int messageType, int silentAlert, int alertStatus) {
        // Empty recipient text still parses to one empty entry, because "".split(regex, -1) yields
        // [""]. So emailAddresses and phoneNumbers each hold a single "", and toBundle writes both
        // arrays.
        this(messageType, "", "", "", "", -1, -1, "", "", silentAlert, alertStatus);
    }

    // email addresses may be separated by ';' or ','
    private void parseEmails() {
        String emailsString = emailToText;
        String[] emails = emailsString.split(EMAIL_SEPARATOR + "|,", -1);

        emailAddresses = new ArrayList<>();
        for (String email : emails) {
            emailAddresses.add(email);
        }
    }

    private void parsePhones(){
        // Splits only on ';', not ',', with the same -1 limit, so "555 0100;" gives "555 0100" and
        // "". phoneToText must be non-null.
        String[] phones = phoneToText.split(PHONE_SEPARATOR, -1);

        phoneNumbers = new ArrayList<>();
        for (String phone : phones) {
            phoneNumbers.add(phone);
        }
    }


    /**
     * Writes only fields that are set, and a null bundle is ignored. Dates, contact name, row id
     * and the client and cm ids are not written, and an empty list is skipped the same as a null
     * one.
     */
    public void toBundle(Bundle outBundle) {

        if (outBundle == null) return;

        if (startRefId != null) {
            outBundle.putLong("key_alert_start_ref_id", startRefId);
        }

        if (messageType != null) {
            outBundle.putInt("key_alert_message_type", messageType);
        }

        if (alertType != null) {
            outBundle.putString("key_alert_type", alertType);
        }

        if (emailAddresses != null && !emailAddresses.isEmpty()) {
            outBundle.putStringArray("key_alert_email_to", emailAddresses.toArray(new String[emailAddresses.size()]));
        }

        if (phoneNumbers != null && !phoneNumbers.isEmpty()) {
            outBundle.putStringArray("key_alert_phone_to", phoneNumbers.toArray(new String[phoneNumbers.size()]));
        }

        if (latitude != null) {
            AppLogger.debug(TAG, "lat in AlertObj.alertToBundle(): " + latitude);
            outBundle.putString("key_alert_latitude", latitude);
        }

        if (longitude != null) {
            outBundle.putString("key_alert_longitude", longitude);
        }

        if (silentAlert != null) {
            outBundle.putInt("key_alert_silent_alert", silentAlert);
        }

        if (alertStatus != null) {
            outBundle.putInt("key_alert_status", alertStatus);
        }
    }


    public Long getStartRefId() {
        return startRefId;
    }


    @SuppressWarnings("unused")
    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    @SuppressWarnings("unused")
    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }


    @SuppressWarnings("unused")
    public void setPhoneToText(String phoneToText) {
        // Only the raw text changes; phoneNumbers keeps the list built by the constructor.
        this.phoneToText = phoneToText;
    }


    @SuppressWarnings("unused")
    public void setAlertType(String alertType) {
        this.alertType = alertType;
    }


    public long getReceivedAckDate() {
        return receivedAckDate;
    }


    public long getSentToSatelliteDate() {
        return sentToSatelliteDate;
    }


    public String getEmailToText() {
        return emailToText;
    }


    public ArrayList<String> getEmailAddresses() {
        return emailAddresses;
    }


    public String getLatitude() {
        return latitude;
    }


    public String getLongitude() {
        return longitude;
    }


    @SuppressWarnings("unused")
    public Integer getMessageType() {
        return messageType;
    }


    public String getPhoneToText() {
        return phoneToText;
    }


    public ArrayList<String> getPhoneNumbers() {
        return phoneNumbers;
    }

    public Integer getSilentAlert() {
        return silentAlert;
    }


    public String getAlertType() {
        return alertType;
    }


    public boolean isEmergency() {
        // Compares after unboxing messageType, which every constructor sets from an int.
        return messageType == MESSAGE_TYPE_DISTRESS;
    }

    public boolean isSilent() {
        // True when silentAlert equals SILENT_FLAG_0.
        return silentAlert == SILENT_FLAG_0;
    }

    public boolean isNormal() {
        return messageType == MESSAGE_TYPE_NORMAL;
    }



    @SuppressWarnings("unused")
    public Alert(@AlertSource int messageType, String alertType, final String contactName, final String emailToText, final String phoneToText, String latitude, String longitude, int silentAlert, int alertStatus) {
        this(messageType, alertType, contactName, emailToText, phoneToText, -1, -1, latitude, longitude, silentAlert, alertStatus);
    }



    public void setStartRefId(Long startRefId) {
        this.startRefId = startRefId;
    }

    public void setClientId(Long clientId) {
        this.clientId = clientId;
    }


    public Long getClientId() {
        return clientId;
    }


    public Long getCmId() {
        return cmId;
    }


    public String getContactName() {
        return contactName;
    }


    /**
     * Stores all fields first and only then splits the recipient text, because parseEmails and
     * parsePhones read emailToText and phoneToText, so both strings must be non-null. startRefId
     * stays null on this path.
     */
    public Alert(@AlertSource int messageType, String alertType, final String contactName, String emailToText, String phoneToText, long sentTime, long ackTime, String latitude, String longitude, int silentAlert, int alertStatus) {
        this.messageType = messageType;
        this.alertType = alertType;
        this.contactName = contactName;
        this.emailToText = emailToText;
        this.phoneToText = phoneToText;
        this.sentToSatelliteDate = sentTime;
        this.receivedAckDate = ackTime;
        this.latitude = latitude;
        this.longitude = longitude;
        this.silentAlert = silentAlert;
        this.alertStatus = alertStatus;

        parseEmails();
        parsePhones();
    }

    @SuppressWarnings("unused")
    public void setEmailToText(String emailToText) {
        // Only the raw text changes; emailAddresses keeps the list built by the constructor.
        this.emailToText = emailToText;
    }

    public int getAlertStatus() {
        return alertStatus;
    }

    public void setCmId(Long cmId) {
        this.cmId = cmId;
    }



    public void setSentToSatelliteDate(long sentToSatelliteDate) {
        this.sentToSatelliteDate = sentToSatelliteDate;
    }

    public Alert(@AlertSource int messageType, long startRefId, String latitude, String longitude, int silentAlert, int alertStatus) {
        this(messageType, startRefId, -1, -1, latitude, longitude, silentAlert, alertStatus);
    }

    /**
     * Does not call parseEmails or parsePhones. As a result, alertType, contactName, the recipient
     * text and both lists stay null, and toBundle leaves those keys out.
     */
    public Alert(@AlertSource int messageType, long startRefId, long sentTime, long ackTime, String latitude, String longitude, int silentAlert, int alertStatus) {
        this.messageType = messageType;
        this.startRefId = startRefId;
        this.sentToSatelliteDate = sentTime;
        this.receivedAckDate = ackTime;
        this.latitude = latitude;
        this.longitude = longitude;
        this.silentAlert = silentAlert;
        this.alertStatus = alertStatus;
    }


    public Long getRowId() {
        return rowId;
    }

    public void setRowId(Long rowId) {
        this.rowId = rowId;
    }


    public void setContactName(String contactName) {
        this.contactName = contactName;
    }


    public void setReceivedAckDate(long receivedAckDate) {
        this.receivedAckDate = receivedAckDate;
    }

    public void setAlertStatus(int alertStatus) {
        this.alertStatus = alertStatus;
    }


    /**
     * Extract an Alert object from a cursor.   The caller is responsible for managing
     * the cursor.
     *
     * @return an alert object.
     */
    @NonNull
    public static Alert fromCursor(@NonNull Cursor cursor) {

        // Goes through the full constructor, so EMAIL_TO and PHONE_TO are split into lists here.
        // Each named column must be present in the cursor's projection.
        Alert alert = new Alert(
                cursor.getInt(cursor.getColumnIndex("MESSAGE_TYPE")),
                cursor.getString(cursor.getColumnIndex("ALERT_TYPE")),
                cursor.getString(cursor.getColumnIndex("CONTACT_NAME")),
                cursor.getString(cursor.getColumnIndex("EMAIL_TO")),
                cursor.getString(cursor.getColumnIndex("PHONE_TO")),
                cursor.getLong(cursor.getColumnIndex("DATE_SENT_TO_SATELLITE")),
                cursor.getLong(cursor.getColumnIndex("DATE_RECEIVED_BE_ACK")),
                cursor.getString(cursor.getColumnIndex("LATITUDE")),
                cursor.getString(cursor.getColumnIndex("LONGITUDE")),
                cursor.getInt(cursor.getColumnIndex("SILENT_ALERT")),
                cursor.getInt(cursor.getColumnIndex("ALERT_STATUS"))
        );

        //noinspection ConstantConditions
        alert.setRowId(cursor.getLong(cursor.getColumnIndex("_id")));

        long clientId = cursor.getLong(cursor.getColumnIndex("CLIENT_ID"));

        // A stored value of 0 or less leaves clientId null, so it reads as unset, while 7 becomes
        // 7L.
        if (clientId > 0) {
            alert.setClientId(clientId);
        }

        long cmId = cursor.getLong(cursor.getColumnIndex("CM_ID"));

        // Same rule for cmId: only positive values are kept.
        if (cmId > 0) {
            alert.setCmId(cmId);
        }

        return alert;
    }


    public static String formatDate(@NonNull Context context, long whenMS) {
        // whenMS is milliseconds since the epoch, as DateUtils expects. The result shows both date
        // and time with abbreviated names and a 24-hour clock, in the locale of the given context.
        return (DateUtils.formatDateTime(context, whenMS, DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_NO_MIDNIGHT | DateUtils.FORMAT_24HOUR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
    }


}
