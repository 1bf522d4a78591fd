package com.belvaren.cm.service;

import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationListener;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.test.espresso.idling.CountingIdlingResource;
import cls.thoriumx.IridiumServiceAPI.Vms;
import com.obvavik.utils.NetworkUtils;
import com.belvaren.alert.db.AlertDb;
import com.belvaren.alert.db.SubmissionDao;
import com.belvaren.contact.model.Alert;
import com.belvaren.contact.model.Submission;
import com.belvaren.cmdb.CmdbUtils;
import com.belvaren.payload.LocationEncoder;
import com.belvaren.fa.event.FaEvent;
import com.belvaren.forms.FormProcessor;
import com.belvaren.log.AppLogger;
import com.belvaren.permission.PermissionHelper;
import com.belvaren.preferences.DeveloperModePreferences;
import com.belvaren.settings.FormSetting;
import com.belvaren.util.BeaconPreferences;
import com.belvaren.util.DialogUtils;
import com.belvaren.util.NotificationHelper;
import com.belvaren.webservice.ThoriumClient;
import com.belvaren_marlin.R;

import app.iridium.model.NetworkType;
import app.iridium.model.impl.BinaryMessage;
import app.iridium.model.impl.MailMessage;
import app.iridium.sdk.service.ThoriumService;

import fr.mellaren.thorium.exception.ThoriumException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.json.JSONException;
import org.raltalor.collect.android.Rules;

/**
 * Service that sends forms, alerts, events and registration through the Thorium service or the
 * Internet. Satellite paths that find the service disconnected flag the current request with
 * addTypeFlag and return false.
 */
public class CMService
    extends Service
    implements Runnable, Handler.Callback, LocationListener
{
    /**
     * Idling resource for instrumentation tests.
     */
    @VisibleForTesting
    private static final CountingIdlingResource lock;

    private static final short REQUEST_CODE = 1963;

    private              FormProcessor currentForm;
    String currentFormName;
    private long            cmId               = -1L;
    private long            clientId           = -1L;
    private int             currentRequestType = -1;
    private DeveloperModePreferences  formSettings;
    private NotificationHelper        argosSyncer;
    private int                       downloadProgress = 0;
    private AlertDialog               alertDialog;
    private boolean                   alertShown       = false;
    private Vms               vms;
    
    
    /**
     * Acts only when the Iridium network is unavailable, and only for a row with MESSAGE_TYPE 0
     * and SILENT_ALERT 0. The cursor is closed in finally, also when a lookup throws.
     */
    private void playAlertSound(long alertId, long clientId) {
        if (!isIridiumNetworkAvailable()) {
            Cursor cursor = null;
            try {
                cursor = CmdbUtils.getAlert(CMService.this, alertId);
                if (cursor != null && cursor.moveToFirst()) {
                    int type = cursor.getInt(cursor.getColumnIndex("MESSAGE_TYPE"));
                    int silent = cursor.getInt(cursor.getColumnIndex("SILENT_ALERT"));
                    
                    if (type == 0 && silent == 0) {
                        // Called before alertDialog is overwritten so the previous dialog is not
                        // left showing.
                        dismissDialog();
                        alertDialog = createAlertDialog(AlertDb.getAlertByClientId(CMService.this, clientId));
                        if (alertDialog != null) {
                            DialogUtils.showAlertDialog(alertDialog);
                            alertShown = true;
                            // The default notification sound plays only if a dialog was actually
                            // shown.
                            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                            final MediaPlayer mp = MediaPlayer.create(this, uri);
                            mp.start();
                        }
                    }
                }
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        
    }
    
    private int thoriumId;
    private int fallbackThoriumId;
    static final         String         TAG;
    private static final String         WAKE_LOCK_TAG          = "KeepCMServiceWakeLock";
    private static final int            INVALID_ID             = -2;
    
    private static final int            TIMEOUT_MS             = 30 * 1000;
    private static final int            MAX_RETRIES2           = 3;
    private              ThoriumService thoriumService;
    private              Date lastLocationTime;
    
    
    
    /**
     * Shows nothing for zero or negative counts, or when the email form setting is off.
     */
    private void showNotification(int nbEmails) {
        if (nbEmails > 0 && FormSetting.EMAIL.isEnabled()) {
            argosSyncer.showEmailNotification(nbEmails);
        }
    }
    
    
    /**
     * For the EFORM sending type the configured subject replaces the given name. A null or other
     * type keeps the name.
     */
    private String resolveFormName(String name) {
        String formName = name;
        Submission.SubmissionType submissionType = formSettings.getFormsSendingType();
        if (submissionType != null) {
            switch (submissionType) {
                case EFORM:
                    formName = formSettings.getFormsSendingSubject();
                    break;
                default:
                    break;
            }
        }
        return formName;
    }
    
    
    /**
     * Fetches the event by the cmId parameter but flags the request with the cmId field. Returns
     * true only when sendMessage reports success.
     */
    private boolean sendThailandFishingEvent(long rowId, long cmId) {
        NetworkType networkType = NetworkType.IRIDIUM;
        if (thoriumService.isConnected()) {
            try {
                // If getThoriumId throws, thoriumId keeps its previous value and the next check
                // decides on it.
                thoriumId = thoriumService.getThoriumId();
            } catch (ThoriumException e) {
                AppLogger.errorWithStackTrace(TAG, "SendForm Error getting thorium id sending binary form: ", e);
            }
            // A non-positive id returns false without flagging the request.
            if (thoriumId > 0) {
                FaEvent fishEvent = CmdbUtils.getBeaconEvent(this, cmId);
                // An event without a type is never sent.
                if (fishEvent.hasType()) {
                    LocationEncoder locationEncoder = new LocationEncoder(fishEvent);
					
					AppLogger.debug(TAG, "Sending thailand fish event to thorium: " + fishEvent.getType());
					AppLogger.debug(TAG, "Sending thailand fish event to thorium: " + fishEvent.getLocation().getLatitude());
					AppLogger.debug(TAG, "Sending thailand fish event to thorium: " + fishEvent.getLocation().getLongitude());
					AppLogger.debug(TAG, "Sending thailand fish event to thorium: " + fishEvent.getLocation().getTime());
					
                    try {
                        BinaryMessage binaryMsg = new BinaryMessage(BeaconPreferences.getBeaconType(this),
                                networkType);
                        binaryMsg.setPayload(locationEncoder.encode());
                        AppLogger.debug(TAG, "Send Form Thailand Fishing event request");
                        // Every send path calls prepareSend right before sendMessage.
                        thoriumService.prepareSend();
                        if (thoriumService.sendMessage(binaryMsg)) {
                            return true;
                        }
                        AppLogger.debug(TAG, "Send Form Problem sending message for thailand fishing event.");
                    } catch (ThoriumException e) {
                        AppLogger.debug(TAG, "SendForm Problem sending message for thailand fishing event" + e);
                    }
                }
            }
            
            
        }   else {
            CmdbUtils.addTypeFlag(this, this.cmId, currentRequestType);
        }
        return false;
    }
    
    /**
     * Returns null unless overlay permission is granted and the alert is non-null, silent and of
     * message type 0.
     */
    @Nullable
    public AlertDialog createAlertDialog(Alert alert) {
        final boolean overlayPermission = PermissionHelper.hasOverlayPermission(this);
        AlertDialog argosAlertDialog = null;
        if (overlayPermission && alert != null && alert.isSilent() && alert.getMessageType() == 0) {
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_clsa));
            argosAlertDialog = builder.create();
            String textNotConnected;
            if(DialogUtils.isIxModel()) {
                textNotConnected = getString(R.string.alert_error_not_connected_to_thoriumX);
            } else {
                textNotConnected = getString(R.string.alert_error_not_connected_to_thorium);
            }
               
            if (argosAlertDialog != null && argosAlertDialog.getWindow() != null) {
                // Not cancelable, so the dialog closes only through one of its buttons. The
                // negative button is bound to this alert.
                argosAlertDialog.setCancelable(false);
                argosAlertDialog.setCanceledOnTouchOutside(false);
                
                argosAlertDialog.setIcon(R.drawable.ic_warning_white_24dp);
                argosAlertDialog.setTitle(R.string.alert_prompt_alert_failed_title);
                argosAlertDialog.setMessage(
                        getString(R.string.alert_prompt_alert_failed_message, textNotConnected));
                argosAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
                        new NoOpClickListener(this));
                argosAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.alert_prompt_cancel_alert),
                            new FormClickListener(this, alert));
                
                
            }
        }
        return argosAlertDialog;
    }
    
    
    /**
     * The cancel message row is stored first. Nothing is sent if the insert returns no uri or the
     * stored alert cannot be read back.
     */
    private void cancelAlert(Long rowId) {
        Uri uri = AlertDb.insertMessageForAlert(this, rowId.longValue());
        if (uri != null) 
        {
            // PDR reporting is restored only on IX models once no pending alert lacks a message.
            if (DialogUtils.isIxModel() && !AlertDb.hasPendingAlertWithoutMessage(this))
            {
                AppLogger.info(TAG, "PDR reporting is set to the old version because an alert"
                        + "has been ended or canceled.");
                restorePdrReporting();
            }
            
            Alert alert = AlertDb.getLastAlertByUri(this, uri);
            if (alert != null) {
                // A missing client id is allocated and saved to the row before the bundle is
                // built, so the sent message and the database agree.
                if (alert.getClientId() == null) {
                    alert.setClientId(DialogUtils.incrementClientId(this));
                }
                AlertDb.setMessageClientId(this, alert.getRowId().longValue(), alert.getClientId().longValue());
                Bundle b = new Bundle();
                b.putLong("key_client_id", alert.getClientId().longValue());
                alert.toBundle(b);
                Message msg = Message.obtain(null, 37);
                msg.setData(b);
                sendAlert(msg);
            } else {
                AppLogger.debug(TAG, "Error retrieving Cancel Alert from db");
            }
        } else {
            AppLogger.debug(TAG, "Error inserting Cancel Alert into db");
        }
    }
    
    /**
     * Goes over the Internet only. Without a network it returns false and does not flag the
     * request.
     */
    private boolean sendRegistration(long rowId) {
        AppLogger.debug(TAG, "Send registration through Internet");
        
        Cursor cursor = CmdbUtils.getEntry(this, rowId);
        try {
            // Requires exactly one row. The cursor is closed in finally on every path, including
            // this early return.
            if (cursor == null || !cursor.moveToFirst() || cursor.getCount() != 1) {
                AppLogger.debug(TAG, "Can't find file in DB.");
                return false;
            }
            
            String appVersion;
            String androidVersion;
            String firmwareVersion;
            String previousVersion;
            String previousVersionCode;
            int tId;
            tId = cursor.getInt(cursor.getColumnIndex("TID"));
            // A stored TID of -1 falls back to the current thoriumId.
            if (tId == -1) {
                tId = thoriumId;
            }
            
            appVersion = cursor.getString(cursor.getColumnIndex("APP_VERSION"));
            androidVersion = cursor.getString(cursor.getColumnIndex("ANDROID_VERSION"));
            firmwareVersion = cursor.getString(cursor.getColumnIndex("FORM_PACKAGE_VERSION"));
            previousVersion = cursor.getString(cursor.getColumnIndex("PREVIOUS_VERSION"));
            previousVersionCode = cursor.getString(cursor.getColumnIndex("PREVIOUS_VERSION_CODE"));

            
            if (NetworkUtils.isNetworkAvailable(this)) {
                try {
                    return ThoriumClient.sendRegistration(tId, androidVersion, previousVersion,
                            appVersion, previousVersionCode, firmwareVersion);
                } catch (JSONException e) {
                    AppLogger.errorWithStackTrace(TAG, "JSON Exception", e);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }
    
    private boolean sendZippedFile(String path, String fileName, long rowId, boolean mandatoryZipping,
            NetworkType networkType) {
        AppLogger.debug(TAG, "SendForm sending file to thorium: " + path);
        // Copies the field so the reference is recorded against the request that was current when
        // the send began.
        long cmId = this.cmId;
        File file = new File(path);
        if (file.exists()) {
            String zipFileName;
            // Zip name drops only the last extension: "report.xml" gives "report.zip", "a.b.c"
            // gives "a.b.zip", and "data" gives "data.zip".
            int dotIndex = fileName.lastIndexOf(".");
            if (dotIndex == -1) {
                zipFileName = fileName + ".zip";
            } else {
                zipFileName = fileName.substring(0, dotIndex) + ".zip";
            }
            try {
                // The temp file only reserves a unique name. It is deleted so the FileOutputStream
                // creates it afresh.
                File zipFile = File.createTempFile("FORM", ".zip");
                zipFile.delete();
      
                ZipOutputStream out = new ZipOutputStream(
                        new BufferedOutputStream(new FileOutputStream(zipFile)));
                out.setMethod(ZipOutputStream.DEFLATED);
                ZipEntry e = new ZipEntry(fileName);
                e.setTime(System.currentTimeMillis());
                e.setSize(file.length());
                out.putNextEntry(e);
                // The whole file is read into one array, sized by casting its length to int.
                byte[] data = new byte[(int) file.length()];
                BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
                in.read(data);
                in.close();
                out.write(data);
                out.closeEntry();
                out.finish();
                out.close();

                Log.d(TAG, "Zip size:" + zipFile.length());
                Log.d(TAG, "Uncompressed size:" + file.length());
                Log.d(TAG, "Is compression mandatory:" + mandatoryZipping);
                
                // The raw file is sent only when zipping is optional and does not make it smaller
                long ref;
                // The second argument to startTransfer is true whenever the raw file is sent or
                // zipping was optional.
                if (mandatoryZipping || zipFile.length() <= file.length()) {
                    ref = startTransfer((short) -1, zipFile.getAbsolutePath(), zipFileName, !mandatoryZipping,
                                networkType);
                } else {
                    ref = startTransfer((short) -1,
                                file.getAbsolutePath(), path, true,
                            networkType);
                }

                // A ref of -1 means the transfer did not start. Only on success is the request
                // marked sent and the form row deleted.
                if (ref != -1) {
                    CmdbUtils.markSentWithRef(this, cmId, ref);
                    CmdbUtils.deleteForm(this, rowId);
                    currentForm = null;
                    return true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
    
    /**
     * Text is sent as UTF-8 bytes with no recipient.
     */
    private boolean sendTextForm(String content, long cmId, String path, String formName,
                                 NetworkType networkType) {
        

        byte[] payload = content.getBytes(Charset.forName("UTF-8"));
        return sendEmailForm(payload, cmId, path, formName, null, networkType);
        
    }
    private boolean sendEmailForm(byte[] payload, long cmId, String path, String formName, @Nullable String recipient,
                                  NetworkType networkType) {
        
        if (thoriumService.isConnected()) {
            try {
                thoriumId = thoriumService.getThoriumId();
            } catch (ThoriumException e) {
                AppLogger.errorWithStackTrace(TAG, "SendForm Error getting thorium id sending form email: ", e);
            }
            if (thoriumId > 0) {
                MailMessage mailMsg = new MailMessage(BeaconPreferences.getBeaconType(this),
                        networkType);

                mailMsg.setPayload(payload);
                mailMsg.setSender(path);
                if (formName != null && formName.length() > 0) {
                    mailMsg.setSubject(formName);
                } else {
                    mailMsg.setSubject("");
                }
                // When fallbackThoriumId is -213, the header is a fixed error address whose domain
                // depends on isThoriumBuild. Otherwise the header is derived from the current
                // thoriumId.
                if (fallbackThoriumId == -213) {
                    String emailDomain;
                    if (DialogUtils.isThoriumBuild()) {
                        emailDomain = "mail.vendor-us.example";
                    } else {
                        emailDomain = "mail.vendor-fr.example";
                    }
                    mailMsg.setHeader("terminal_info_error" + "@" + emailDomain);
                } else {
                    mailMsg.setHeader(DialogUtils.getEmailBodyForId(this, thoriumId));
                }
                // The recipient is set only when non-empty.
                if (!TextUtils.isEmpty(recipient)) {
                    mailMsg.setRecipient(recipient);
                }
                // The size check runs before any VMS query, so an oversize form fails without
                // touching the location.
                if (!checkEformSize(cmId, mailMsg)) {
                    return false;
                }
                Date vmsDate = null;
                Vms vms = null;
                // Makes at most MAX_RETRIES2 (3) attempts and stops at the first VMS with a date.
                // An attempt made while disconnected still counts, so all three can pass without
                // querying anything.
                for (int i = 0; i < MAX_RETRIES2 && vmsDate == null; i++) {
                    AppLogger.error(TAG, "JB: i:" + i);
                    if (thoriumService.isConnected()) {
                        try {
                            updateRegionFromVmsYear();
                        } catch (ThoriumException e) {
                            AppLogger.error(TAG, "Error while updating beacon type " + e);
                        }
                        try {
                            vms = thoriumService.getVms(BeaconPreferences.getBeaconType(this),false);
                        } catch (ThoriumException e) {
                            AppLogger.error(TAG, "Error while retrieving current location" + e);
                        }
                        if (vms != null) {
                            vmsDate = vms.getDate();
                            this.vms = vms;
                            AppLogger.error(TAG, "JB: vmsDate:" + vmsDate);
                        }
                    }
                }

                if(vmsDate == null && vms != null && vms.getDate() != null){
                    vmsDate = vms.getDate();
                    this.vms = vms;
                }

                if (vmsDate != null) {
                    AppLogger.debug(TAG, "JB: VMS Date format: " + vmsDate);
                    AppLogger.debug(TAG, "JB: VMS Date 2 " + vmsDate.getTime());
                    // Keeps the unshifted VMS date. emailOversizeEform later prints this value.
                    lastLocationTime = vmsDate;
                    // Shift the VMS date by the device's timezone offset
                    int offset = vmsDate.getTimezoneOffset();
                    long time = vmsDate.getTime();
                    // getTimezoneOffset returns minutes as UTC minus local time, so the negation
                    // adds local offset. At UTC+2 the offset is -120 and the time grows by 120 *
                    // 60 * 1000 = 7,200,000 ms. The shifted date is used only as the mail
                    // timestamp.
                    time += offset * 60 * 1000 * -1;

                    AppLogger.debug(TAG, "JB: VMS Date with offSet: " + time);
                    Date newDate = new Date(time);
                    
                    AppLogger.debug(TAG, "JB: VMS Date 3 " + newDate);
                    AppLogger.debug(TAG, "JB: VMS Date millis 3 " + newDate.getTime());
                    mailMsg.setTimestamp(newDate);
                    // For SER and NED forms, the first comma-separated field of the payload is
                    // read as the message date. SER uses MM/dd/yyyy HH:mm:ss and NED uses
                    // yyMMddHHmm. A message dated after the VMS date is flagged and not sent. A
                    // parse failure is only logged, and the send goes ahead.
                    if (formName != null && (isSerFile(formName) || isNedFile(formName))) {
                        try {
                            String secondLine = new String(payload, "UTF-8");
                            String[] bodyInfos = secondLine.split(",");
                            SimpleDateFormat serTimeFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault());
                            SimpleDateFormat nedTimeFormat = new SimpleDateFormat("yyMMddHHmm", Locale.getDefault());
                            Log.i(TAG, "Message date raw:" + bodyInfos[0]);
                                Date messageDate;
                            if (isSerFile(formName)) {
                                messageDate = serTimeFormat.parse(bodyInfos[0]);
                            } else {
                                messageDate = nedTimeFormat.parse(bodyInfos[0]);
                            }
                            // Formatting and reparsing through the SER pattern drops milliseconds,
                            // so 12:00:00.750 compares equal to a message stamped 12:00:00. The
                            // comparison uses the unshifted VMS date.
                            Date parseSendingDate = serTimeFormat.parse(serTimeFormat.format(vmsDate));
                            Log.i(TAG, "Message date:" + messageDate);
                            Log.i(TAG, "Sending date:" + parseSendingDate);
                            if (messageDate.equals(parseSendingDate)) {                   
                                Log.d(TAG, "Message date equals sending date");
                            } else if (messageDate.before(parseSendingDate)) {
                                Log.d(TAG, "Sending date after message date");
                            } else if (messageDate.after(parseSendingDate)) {
                                AppLogger.error(TAG, "SendForm Problem sending message - Message date after sending date");
                                CmdbUtils.addTypeFlag(this, this.cmId, currentRequestType);
                                return false;
                            }
                        } catch (ParseException | UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    AppLogger.debug(TAG, "SendForm Problem sending message - VMS not connected");
                    CmdbUtils.addTypeFlag(this, this.cmId, currentRequestType);
                    return false;
                }

                try {
                    AppLogger.debug(TAG, "SendForm Sending email mSatelliteService.sendBinaryMsg.");
                    thoriumService.prepareSend();
                    // currentForm is cleared only after a successful send.
                    if(thoriumService.sendMessage(mailMsg)){
                        currentForm = null;
                        return true;
                    }

                    AppLogger.debug(TAG, "SendForm Problem sending message for form.");
                } catch (ThoriumException e) {
                    AppLogger.errorWithStackTrace(TAG,"SendForm Problem sending message for form.",e);
                }
            }
        } else {
            CmdbUtils.addTypeFlag(this, this.cmId, currentRequestType);
        }
        return false;
    }
    
    
    private boolean checkEformSize(long cmId, MailMessage mailMsg) {
        String s = mailMsg.getHeader() + mailMsg.getText() + mailMsg.getSender() + mailMsg.getSubject()
                + mailMsg.getBody();
        int bodySize;
        try {
            // Size is the UTF-8 byte count of header, text, sender, subject and body plus 9. A
            // 1991-byte concatenation gives 2000 and passes, while 1992 bytes gives 2001 and
            // fails. Java string concatenation turns a null part into the 4 characters "null". If
            // encoding fails, the size is 0 and the check passes.
            bodySize = s.getBytes("UTF-8").length + 9;
        } catch (UnsupportedEncodingException e) {
            AppLogger.errorWithStackTrace(TAG, e.getMessage(), e);
            bodySize = 0;
        }

        // On overflow the form is marked failed, a notification is shown and a broadcast sent. The
        // error email is queued unless developer mode is on with sending of form errors off.
        if (bodySize > 2000) {
            // Looks the submission up by the clientId field, not by the cmId parameter.
            Submission submission = SubmissionDao.getSubmissionByClientId(this, this.clientId);
            String formName = submission.getSubmissionName();
            handleFormFailure(cmId, "Eform size over 2kb");

            // downloadProgress is passed as a counter and bumped after each oversize form.
            int notificationId = argosSyncer.showFormTooLongNotification(formName, downloadProgress);
            downloadProgress++;

            Intent intent = new Intent("INTENT_ACTION_EFORM_OVER_SIZE_LIMIT");
            intent.putExtra("INTENT_EXTRA_FORM_NAME_OVER_LIMIT", formName);
            intent.putExtra("INTENT_EXTRA_NOTIFICATION_ID_OVER_LIMIT", notificationId);
            AppLogger.debug(TAG, "send e form over limit broadcast");
            sendBroadcast(intent);
            if (!formSettings.isDeveloperModeEnabled() || formSettings.isSendingOfFormErrors()) {
                emailOversizeEform(submission, bodySize);
            }
            return false;
        }

        return true;
    }
    
    /**
     * The email row is queued first. The request is added only when addEmail does not return -1.
     */
    private void emailOversizeEform(@NonNull Submission submission, int sizeInBytes) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd G 'at' HH:mm:ss");
        String message = "The eform " + submission.getSubmissionName() + " was not sent because its size is over 2kB (" + sizeInBytes
                + " bytes).";
        try {
            // The date comes from the last VMS fix recorded by sendEmailForm.
            message += "The submission date was " + format.format(lastLocationTime);
        } catch (NumberFormatException e) {
        }
        long emailRowId = CmdbUtils.addEmail(CMService.this, "technical@vendor.example"
                , "Error sending Eform ", message);

        if (emailRowId != -1) {
            CmdbUtils.addRequest(this, -1L, 0, emailRowId);
        }
    }
    
    
    private boolean sendBinaryForm(String payload, long cmId, String path, @NonNull NetworkType networkType) {

        final byte[] bitMask = new byte[] { (byte) (1 << 7), (byte) (1 << 6), (byte) (1 << 5), (byte) (1 << 4),
                (byte) (1 << 3), (byte) (1 << 2), (byte) (1 << 1), (byte) (1 << 0) };
        if ( thoriumService.isConnected()) {
            try {
                thoriumId = thoriumService.getThoriumId();
            } catch (ThoriumException e) {
                AppLogger.errorWithStackTrace(TAG, "SendForm Error getting thorium id sending binary form: ", e);
            }
            if (thoriumId > 0) {
                try {
                    // Pack the '0'/'1' characters into bytes, most significant bit first
                    int nBytes = payload.length() / 8;
                    if (payload.length() % 8 != 0) {
                        nBytes++;
                    }
                    byte[] bytes = new byte[nBytes];
                    for (int b = 0; b < nBytes; b++) {
                        bytes[b] = 0;
                        for (int i = 0; i < 8; i++) {
                            if (b * 8 + i < payload.length()) {
                                if (payload.charAt(b * 8 + i) == '1') {
                                    bytes[b] |= bitMask[i];
                                }
                            }
                        }
                    }
                    
                    BinaryMessage binaryMsg = new BinaryMessage(BeaconPreferences.getBeaconType(this),
                            networkType);
                    binaryMsg.setPayload(bytes);
                    AppLogger.debug(TAG, "SendForm Sending binary form mSatelliteService.sendBinaryMsg.");

                    thoriumService.prepareSend();
                    if (thoriumService.sendMessage(binaryMsg)) {
                        currentForm = null;
                        // Submission rules for the form path run only after the satellite send
                        // succeeded.
                        Rules.executeSubmissionRules(path, getApplicationContext());

                        return true;
                    }
                    AppLogger.debug(TAG, "SendForm Problem sending message for form.");
                } catch (ThoriumException e) {
                    AppLogger.debug(TAG, "SendForm Problem sending message for form." + e);
                }
            }
        }else {
            CmdbUtils.addTypeFlag(this, this.cmId, currentRequestType);
        }
        return false;
    }
    
    /**
     * On disconnect, flags the request with the cmId field.
     */
    private boolean sendBinaryBytes(byte[] bytes, @NonNull NetworkType networkType) {
        if (thoriumService.isConnected()) {
            try {
                thoriumId = thoriumService.getThoriumId();
            } catch (ThoriumException e) {
                AppLogger.errorWithStackTrace(TAG, "SendForm Error getting thorium id sending binary form: ", e);
            }

            if (thoriumId > 0) {
                try {
                    BinaryMessage binaryMsg = new BinaryMessage(BeaconPreferences.getBeaconType(this),
                            networkType);
                    binaryMsg.setPayload(bytes);
                    AppLogger.debug(TAG, "SendForm vanuatu");

                    thoriumService.prepareSend();
                    if (thoriumService.sendMessage(binaryMsg)) {
                        currentForm = null;
                        return true;
                    }
                    AppLogger.debug(TAG, "SendForm Problem sending message for form.");
                } catch (ThoriumException e) {
                    AppLogger.debug(TAG, "SendForm Problem sending message for form." + e);
                }
            }
        } else {
            CmdbUtils.addTypeFlag(this, cmId, currentRequestType);
        }
        return false;
        
    }
    
    /**
     * Only the low 16 bits of currentRequestType are compared. Only value 14 sends a zone file,
     * and any other value returns false.
     */
    private boolean handleMaskZone(String path, String fileName, long rowId, NetworkType networkType){

        boolean sent = false;
        AppLogger.debug(TAG, "Mask Zone " + (currentRequestType & 0xffff));
        switch (currentRequestType & 0xffff) {
            case 14:{
                AppLogger.debug(TAG, "Mask Zone ");
                sent = sendZoneFile(path, fileName, rowId, networkType);
            }
                break;
        }
        return sent;
    }
    /**
     * IRIDIUM and CELLULAR both go through the Thorium service. Non-binary content must be zipped,
     * while binary content may go raw. INTERNET sends only when a network is available, and any
     * other type returns false without flagging.
     */
    private boolean sendByTransport(String content, String path, long cmId, String formName,
                                    boolean binary, NetworkType networkType) {

        switch (networkType) {
            case IRIDIUM:
            case CELLULAR:
                boolean connected = thoriumService.isConnected();

                if (connected) {
                    return sendZippedFile(content, path, cmId, !binary, networkType);
                } else {
                    AppLogger.debug(TAG, "Marking request as needs thorium");
                    CmdbUtils.addTypeFlag(this, this.cmId, currentRequestType);
                }
                break;
           
            case INTERNET:
                if (NetworkUtils.isNetworkAvailable(this.getApplicationContext())) {
                    return sendForm(content, path, cmId, formName);
                }
                break;
            default:
                break;
        }
    
        return false;
    }


    private boolean sendTextFile(String content, String path, long cmId, String formName) {
        // On disconnect, flags the request with the cmId field. A missing file returns false.
        if (thoriumService.isConnected()) {
            long ref;
            long rowId = this.cmId;
            File file = new File(path);
            if (file.exists()) {
                File textFile;
                try {
                    textFile = File.createTempFile("FORM", ".txt");
                    textFile.delete();

                    byte[] data = new byte[(int) file.length()];
                    BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
                    in.read(data);
                    in.close();
                    ref = startTransferNamed((short) -1, textFile.getAbsolutePath(), textFile.getName(), null);
                    if (ref != -1) {
                        CmdbUtils.markSentWithRef(this, rowId, ref);
                        CmdbUtils.deleteForm(this, cmId);
                        currentForm = null;
                        return true;
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            AppLogger.debug(TAG, "Marking request as needs thorium");
            CmdbUtils.addTypeFlag(this, this.cmId, currentRequestType);
        }
        return false;
    }
}
