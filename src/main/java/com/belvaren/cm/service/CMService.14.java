package com.belvaren.cm.service;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.H;
import androidx.annotation.Y;
import com.obvavik.utils.NetworkUtils;
import com.belvaren.cmdb.CmdbUtils;
import com.belvaren.filedb.CmFile;
import com.belvaren.message.AlertFreeFormMessage;
import com.belvaren.message.ChannelStatusMessage;
import com.belvaren.message.DataMessage;
import com.belvaren.message.ExtendedDataMessage;
import com.belvaren.message.FishRecommendationMessage;
import com.belvaren.message.ForecastMessage;
import com.belvaren.message.FreeFormMessage;
import com.belvaren.message.RestAckMessage;
import com.belvaren.message.SettingsMessage;
import com.belvaren.message.StringPairMessage;
import com.belvaren.message.TextResponseMessage;
import com.belvaren.payload.EmailMessage;
import com.belvaren.alert.db.AlertDb;
import com.belvaren.alert.db.LocationDao;
import com.belvaren.contact.model.Alert;
import com.belvaren.contact.model.VesselLocation;
import com.belvaren.prefs.PreferenceUtils;
import com.belvaren.features.Feature;
import com.belvaren.fishingreco.grid.RecommendationRecord;
import com.belvaren.fishingreco.grid.RecommendationStore;
import com.belvaren.forms.FormProcessingException;
import com.belvaren.log.AppLogger;
import com.belvaren.marlinweather.data.WeatherPreferences;
import com.belvaren.diagnostics.AdminResultCallback;
import com.belvaren.diagnostics.MmRequests;
import com.belvaren.settings.AppPreferences;
import com.belvaren.util.CmFileUtilsHolder;
import com.belvaren.util.FormConfig;
import com.belvaren.util.NotificationHelper;
import com.belvaren.util.ZipFileUtils;
import com.belvaren.webservice.ThoriumClient;
import com.crashlytics.android.Crashlytics;

import app.iridium.model.CommandMessage;
import app.iridium.model.FullMessage;
import app.iridium.model.NetworkType;
import app.iridium.model.impl.BinaryMessage;
import app.iridium.thorium.service.ThoriumService;
import lib.support.state.tracking.StateTracker;

import fr.mellaren.thorium.exception.ThoriumException;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.raltalor.collect.android.Collect;

public class CMService extends Service implements Runnable, Handler.Callback, LocationListener {

	static final String TAG;

    @Y
    private static final StateTracker STATE_TRACKER;

    /** Wake lock tag. */
    private static final String WAKE_LOCK_TAG = "KeepCMServiceWakeLock";

    /** Key under which the transfer id is stored. */
    private static final String KEY_TRANSFER_ID = "cmservice_key_transfer_id";

    private static final int DEFAULT_LIMIT = 30;

    private NotificationHelper notificationHelper;

    private WeatherPreferences weatherPreferences;

    /**
     * Connection to the Thorium service.
     */
    private ThoriumService thoriumService;

    private AppPreferences appPreferences;

    /** Messenger used to signal the client. */
    Messenger clientMessenger;

    /**  A Messenger for the home client. */
    Messenger homeClientMessenger;

    /** A Messenger for the mapping client. */
    private Messenger mappingMessenger;

    /** A Messenger for the Normal Client. */
    private Messenger normalClientMessenger;

    /** Client id used in file names when no Thorium id is stored. */
    private String fallbackClientId;

    /** The id for the original client request. */
    private long currentCmId = -1;

    /** The id for the clients database record. */
    private long currentClientId = -1;

    /** Indicates what type of Request is being processed. */
    private int currentRequestType = -1;

    /**
     * Receives the outcome of one admin command and keeps the server's request id so the stored
     * result can be matched to its request.
     */
    private class AdminResultListener implements AdminResultCallback {
        private byte command;
        private short requestId;

        /**
         * Constructor for AdminResultCallback to use to return completed outcome of requests.
         *
         * @param requestId
         *         The requestId supplied by server to sync responses to requests.
         */
        public AdminResultListener(short requestId, byte command) {
            this.requestId = requestId;
            this.command = command;
        }

        @Override
        public void onCommandResult(int status, String message, String fileName) {
            Log.d(TAG, "CMService onCommandResult");
            // Create a database record for the admin response if necessary.
            if (command != 1 && command != 11) {
                // Packs status, command and request id into one record id, with status at 2^28 and
                // command at 2^24. For example, status 1, command 2 and requestId 5 give 268435456
                // + 33554432 + 5 = 301989893.
                long id = (long) (268435456 * status) + command * 16777216 + requestId;
                CmdbUtils.insertRequest(CMService.this, 0L, -4, status == 0 ? fileName : message, id);
            }

            // Record results in Marlin logs.
            AppLogger.log(TAG, "AdminResultListener mCommand " + command);
            AppLogger.log(TAG, "AdminResultListener mRequestId " + requestId);
            AppLogger.log(TAG, "AdminResultListener message " + message);
            AppLogger.log(TAG, "AdminResultListener filename " + fileName);
        }
    }

    /**
     * The file name must contain at least one "_", otherwise array[array.length - 2] throws. For
     * example, path ".../a_b_c.xml", fileName "X" and client "7" give "a_X_b_c_7.ext_". The
     * trailing "_" comes from the join loop.
     */
    private String buildFileName(final String filePath, final String fileName, final String extension) {

        // An empty stored Thorium id falls back to fallbackClientId.
        String client = appPreferences.getThoriumId("0");
        final String name = new File(filePath).getName();
        String finalName = "";
        if (fileName != null) {
            String array[] = name.split("_");
            finalName = fileName + "_" + array[array.length - 2];
            array[array.length - 2] = finalName;
            finalName = "";
            for (int i = 0; i < array.length; i++) {
                finalName += array[i] + "_";
            }
        } else {
            finalName = name;
        }
        // Only ".xml" is replaced, so a name without it keeps its extension and gets no client id.
        return finalName.replace(".xml", "_" + (client.isEmpty() ? fallbackClientId : client) + "." + extension);
    }

    /**
     * Prepares Handler Message for sending an Alert to Thorium. Updates the Database with the
     * Location and Date Time, then builds a AlertFreeFormMessage and sends it to Thorium.
     *
     * @param cmId
     *            The id associated with the Alert.
     *
     */
    private boolean processAndSendAlert(long cmId, @H NetworkType type) {
        // Set once a missing location has been written to the database. The cursor is then
        // re-queried so the packet is built from the updated row, not the stale one.
        boolean isPacketLocationDiff = false;
        Cursor cursor = null;
        try {
            cursor = CmdbUtils.queryAlert(this, cmId);
            if (cursor != null && cursor.moveToFirst()) {
                // Only an alert with exactly one matching row gets its location filled in.
                if (cursor.getCount() == 1) {
                    // Get LOCATION and DATE_SENT_TO_SATELLITE fields from database.
                    // We need to insert these into the AlertFreeFormMessage.
                    long clientId = cursor.getLong(cursor.getColumnIndex("CLIENT_ID"));
                    int messageType = cursor.getInt(cursor.getColumnIndex("MESSAGE_TYPE"));

                    String lat = cursor.getString(cursor.getColumnIndex("LATITUDE"));
                    String lng = cursor.getString(cursor.getColumnIndex("LONGITUDE"));

                    AppLogger.log(TAG, "lat in CMService.processAndSendAlert(): " + lat);

                    // A row with an empty or null latitude or longitude takes the last known
                    // vessel location before sending.
                    if (lat == null || lat.equals("") || lng == null || lng.equals("")) {
                        VesselLocation location = LocationDao.getLastLocation(this);
                        if (location != null) {
                            Alert cmAlert = AlertDb.findByClientId(this, clientId);

                            Long clAlertId = null;
                            Long clAlertMsgId = null;

                            // Store the Location and Date/Time in the CmdbUtils and AlertDb databases.
                            if (cmAlert != null) {

                                // Type 0 updates the alert itself. Types 1 and 2 update the
                                // related alert. Any other type only updates the CmdbUtils row
                                // below.
                                if (messageType == 0) {
                                    AlertDb.updateLocation(CMService.this, cmAlert.getId(), location);

                                    clAlertId = cmAlert.getClientAlertId();
                                    clAlertMsgId = cmAlert.getMessageId();

                                } else if (messageType == 1 || messageType == 2) {
                                    Alert clAlert = AlertDb.findRelated(this, cmAlert.getId().longValue());
                                    if (clAlert != null) {
                                        AlertDb.updateRelatedLocation(CMService.this, clAlert.getId(), location);
                                        clAlertId = clAlert.getClientAlertId();
                                        clAlertMsgId = clAlert.getMessageId();
                                    }
                                }
                            }
                            CmdbUtils.updateAlertLocation(CMService.this, cmId, location);

                            // Now notify the Services Client that the Alert has been received and Location and Date Time updated
                            // in the database.
                            if (clAlertId != null && clAlertMsgId != null) {
                                // Send the response information to the normal client.
                                Messenger replyTo = null;
                                // The normal client is preferred; the home client is used only
                                // when no normal client is bound.
                                if (normalClientMessenger != null) {
                                    replyTo = normalClientMessenger;
                                } else if (homeClientMessenger != null) {
                                    replyTo = homeClientMessenger;
                                }

                                if (replyTo != null) {
                                    Message msg = Message.obtain(null, 2);

                                    Bundle bundle = new Bundle();
                                    bundle.putLong("key_client_id", clAlertId);
                                    bundle.putLong("key_cm_id", clAlertMsgId);
                                    bundle.putInt("key_request_status", 0);
                                    bundle.putInt("key_request_type", 18);

                                    msg.setData(bundle);
                                    try {
                                        replyTo.send(msg);
                                    } catch (RemoteException e) {
                                        AppLogger.log(TAG, "Error sending Alert: " + e);
                                    }

                                } else {
                                    AppLogger.log(TAG, "Error updating Alert status with client; client was null");
                                }
                            }

                            isPacketLocationDiff = true;
                        } else {
                            AppLogger.log(TAG, "Error adding location and date/time to Alert; location was null");
                        }
                    }
                }
            }

            if (isPacketLocationDiff) {
                // Closes the old cursor before replacing it so it is not leaked.
                cursor.close();
                cursor = CmdbUtils.queryAlert(this, cmId);
            }

            if (cursor == null) {
                // Couldn't find message!?
                AppLogger.log(TAG, "Can't find Alert " + cmId + " Cursor is null");
                return false;
            }

            // moveToFirst must succeed before any column is read.
            if (!cursor.moveToFirst() || cursor.getCount() != 1) {
                // Couldn't find message!?
                AppLogger.log(TAG, "Can't find Alert " + cmId + " Count = " + cursor.getCount());
                return false;
            }

            // Get all relevant fields from database.
            // We need to insert these into the AlertFreeFormMessage.

            short clientID = cursor.getShort(cursor.getColumnIndex("CLIENT_ID"));
            String lat = cursor.getString(cursor.getColumnIndex("LATITUDE"));
            String lng = cursor.getString(cursor.getColumnIndex("LONGITUDE"));
            // Missing coordinates are sent as 0 so Double.parseDouble does not fail on null or "".
            String defaultValue = "0";
            if (lat == null || lat.equals("")) {
                lat = defaultValue;
            }

            if (lng == null || lng.equals("")) {
                lng = defaultValue;
            }

            short sequence = cursor.getShort(cursor.getColumnIndex("SEQUENCE"));
            short packetCount = cursor.getShort(cursor.getColumnIndex("TOTAL_PACKETS"));
            long dateSentToSat = cursor.getLong(cursor.getColumnIndex("DATE_SENT_TO_SATELLITE"));

            String message = CmdbUtils.getAlertText(this, currentCmId);

            // Alerts are split into 1500-character packets and sequence is 1-based. For example,
            // sequence 2 of a 2000-character text sends characters 1500 to 1999. A sequence whose
            // start lies past the text end makes substring throw.
            int startIndex = (sequence - 1) * 1500;
            int endIndex = Math.min(startIndex + 1500, message.length());

            FreeFormMessage ffm = new AlertFreeFormMessage(clientID, sequence, packetCount, Double.parseDouble(lat), Double.parseDouble(lng), dateSentToSat, message.substring(startIndex, endIndex));

            BinaryMessage cm = new BinaryMessage(CmFileUtilsHolder.getSourceId(this), type);
            cm.setPayload(ffm.toBytes());

            AppLogger.log(TAG, "toString() message: " + ffm.toString());
            // Hex dump of the payload for the log only; it does not affect what is sent.
            StringBuilder sb = new StringBuilder();
            for (byte b : cm.getPayload()) {
                sb.append(String.format("%02x", b));
            }
            AppLogger.log(TAG, "message: " + sb.toString());

            try {
                // Must run before send so the service has a live connection.
                thoriumService.ensureConnected();

                // A false result from send falls through to the finally block and returns false.
                if (thoriumService.send(cm)) {
                    cursor.close();
                    return true;
                }
            } catch (ThoriumException e) {
                AppLogger.log(TAG, "Error sending message: " + e);
                return false;
            }

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * The failure response carries status 2 and is sent after FailedSubmissionAlertDelay
     * milliseconds. It is sent at once if the property is absent, and a non-numeric value throws.
     */
    private void handleFormFailure(long uploadRequestId, String formName) {
        CmdbUtils.setRequestError(CMService.this, currentCmId, "Problem with processing file for form.");
        CmdbUtils.deleteUploadRequest(CMService.this, uploadRequestId);

        // Send the response information to the home client.
        Bundle bundle = new Bundle();
        bundle.putInt("key_request_status", 2);
        bundle.putLong("key_cm_id", currentCmId);
        bundle.putLong("key_client_id", currentClientId);
        // The current ids are copied into the bundle here, before clearCurrentRequest resets them.
        bundle.putInt("key_request_type", currentRequestType);
        bundle.putString("key_request_message", formName);

        String failedSubmissionAlertDelayString = FormConfig.getProperties().getProperty("FailedSubmissionAlertDelay");
        long failedSubmissionAlertDelay = 0;
        if (failedSubmissionAlertDelayString != null) {
            failedSubmissionAlertDelay = Long.parseLong(failedSubmissionAlertDelayString);
        }

        AppLogger.log(TAG, "Form submission failed.");
        Timer timer = new Timer();
        ResponseSendTask task = new ResponseSendTask(CMService.this, bundle);
        timer.schedule(task, failedSubmissionAlertDelay);

        clearCurrentRequest();
    }

    /**
     * Returns true only when a transfer id other than -1 was obtained and recorded against the
     * request.
     */
    private boolean sendFileToThorium(long cmRequestId, long uploadRequestId, @H NetworkType type) {
        // Get details of the xml file to send.
        Cursor fileCursor = CmdbUtils.queryUploadFile(this, uploadRequestId);

        long transferId = -1;
        if (fileCursor != null && fileCursor.moveToFirst()) {
            if (fileCursor.getCount() == 1) {
                CmFile f = CmFile.fromCursor(fileCursor);
                String name = f.getPath();
                String newName = f.getNewName();
                short channelId = f.getChannelId();
                AppLogger.log(TAG, "Sending file to thorium: " + f.toString());

                // A non-empty new name sends the file under that name; otherwise it keeps its own
                // name.
                if ((newName != null) && (!newName.isEmpty())) {
                    transferId = startTransferNamed(channelId, name, newName, type);
                } else {
                    transferId = startTransferForFile(channelId, name, type);
                }
                if (transferId != -1) {
                    // Stores the transfer id before the upload is marked started, so a started
                    // upload always has its transfer id.
                    CmdbUtils.setTransferId(this, cmRequestId, transferId);
                    CmdbUtils.markUploadStarted(this, uploadRequestId);
                    fileCursor.close();
                    return true;
                }
            }
        }
        if (fileCursor != null) {
            fileCursor.close();
        }

        return false;
    }

    /**
     * Returns false when the file row is missing, the file is gone, no network is available, or
     * the upload fails.
     */
    private boolean sendFileToInternet(long cmId, long uploadRequestId, int type) {

        AppLogger.log(TAG, "Send file to internet: " + cmId + " " + uploadRequestId);
        Cursor cursor = CmdbUtils.queryUploadFile(this, uploadRequestId);
        try {

            if (cursor == null || !cursor.moveToFirst() || cursor.getCount() != 1) {
                AppLogger.log(TAG, "Can't find file in DB.");
                return false;
            }
            String filename = cursor.getString(cursor.getColumnIndex("PATH"));
            String newName = cursor.getString(cursor.getColumnIndex("NAME"));
            File f = new File(filename);
            // A request whose file has disappeared is deleted, so it is not retried.
            if (!f.exists()) {
                // Remove this from the database if the file no longer exists.
                CmdbUtils.deleteRequest(this, cmId);
                return false;
            }

            if (!NetworkUtils.isNetworkAvailable(this)) {
                return false;
            }

            boolean result = false;
            // Type 17 goes through the programmer upload and does not use the stored name or file
            // type.
            if (type == 17) {
                result = ThoriumClient.uploadProgrammerFile(this, getTransferIdString(), f);
            } else {
                int fileType = cursor.getInt(cursor.getColumnIndex("TYPE"));
                result = ThoriumClient.uploadFile(this, getTransferIdString(), newName, f, fileType);
            }
            if (result) {
                // Get the filename without the path.
                String files[] = filename.split("/");
                String name = files[files.length - 1];
                // A successfully uploaded Report_*.zip also purges the local logs.
                if (name.startsWith("Report_") && name.endsWith(".zip")) {
                    AppLogger.log(TAG, "Purging log files...");
                    AppLogger.purgeLogs();
                }
                // The local file is removed only after a successful upload.
                ZipFileUtils.removeFile(f);
                return true;
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    private void reportFormProcessingError(String formPath, FormProcessingException e) {
        // Crashlytics is used only when the crashLogging resource is true and g_2.l() returns
        // true.
        if (getResources().getBoolean(com.belvaren_marlin.R.bool.crashLogging) && io.fabric.sdk.android.g_2.l()) {
            Crashlytics.logException(e);
        }
        // The pattern ends in a newline, so the date line is followed by a blank line in the email
        // body.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm z\n", Locale.ENGLISH);
        String formName = new File(formPath).getName();
        final String dateString = sdf.format(new Date());
        final StringBuilder builder = new StringBuilder();
        builder.append("There was a problem processing a form with ");
        builder.append(formName);
        builder.append("\n");
        builder.append(dateString);
        builder.append("\n\n");
        builder.append(e);

        long id = CmdbUtils.insertEmail(this, "support@company.example", "Error processing form", builder.toString());
        // The email is queued only when the insert returned a row id.
        if (id != -1) {
            CmdbUtils.queueRequest(this, -1L, 0, id);
        }
    }

    /**
     * Passes an e-mail to the client; if no client took it, stores it in the database for later sending.
     */
    private void sendArgosLocations(FullMessage fullMessage) {

        EmailMessage message = new EmailMessage();
        message.setBody(fullMessage.getBody());
        message.setSubject(fullMessage.getSubject());
        message.setSender(fullMessage.getSender());
        message.setPriority(fullMessage.getPriority());

        if (fullMessage.getRecipients() != null) {
            String[] tokens = fullMessage.getRecipients().trim().split(",");
            for (String token : tokens) {
                message.addRecipient(token);
            }
        }

        if (fullMessage.getCc() != null) {
            String[] tokens = fullMessage.getCc().trim().split(",");
            for (String token : tokens) {
                message.addCc(token);
            }
        }

        boolean success = false;
        Bundle data = message.toBundle();

        // Only a send through clientMessenger sets success. The home-client path leaves it false,
        // so that email is still stored and queued below.
        if (clientMessenger != null) {
            Message msg = Message.obtain(null, 5);
            msg.setData(data);
            // Try sending the email to the client.
            try {
                clientMessenger.send(msg);
                success = true;
            } catch (RemoteException e) {
                AppLogger.log(TAG, "RemoteException sending email to client: " + e);
            }
        } else if (homeClientMessenger != null) {
            Message msg = Message.obtain(null, 5);
            msg.setData(data);
            // There is no normal client, so try sending it through the home client.
            try {
                homeClientMessenger.send(msg);
            } catch (RemoteException e) {
                AppLogger.log(TAG, "RemoteException sending email to home client: " + e);
            }
        }

        if (!success) {
            long messageId = CmdbUtils.storeEmail(CMService.this, data);

            if (messageId != -1) {
                CmdbUtils.queueEmail(CMService.this, 0, messageId);

                // After queueing, refreshes the notification and weather data from the pending
                // counts.
                showNotification(CmdbUtils.getPendingRequests(this));
                refreshWeatherData(CmdbUtils.getPendingMessages(this));
            }

        }
    }

    /**
     * Rebuilds a text from "<PIECE:n>...</PIECE>" parts, with n 1-based, in order of n rather than
     * order of arrival. Pieces outside 1..count are ignored, missing ones are skipped, and a
     * repeated n keeps the last one. For example, count 2 and
     * "<PIECE:2>b</PIECE><PIECE:1>a</PIECE>" give "ab".
     */
    private String reassemblePieces(String message, int count) {

        String array[] = new String[count];

        // DOTALL lets a piece span lines, and the lazy match stops each piece at its first closing
        // tag.
        Pattern ePattern = Pattern.compile("<PIECE:(\\d+)>(.*?)</PIECE>", Pattern.DOTALL);
        Matcher eMatcher = ePattern.matcher(message);
        while (eMatcher.find()) {
            int i = Integer.parseInt(eMatcher.group(1));
            if (i > 0 && i <= count) {
                array[i - 1] = eMatcher.group(2);
            }
        }

        StringBuilder sb = new StringBuilder();
        for (String s : array) {
            if (s != null) {
                sb.append(s);
            }
        }

        return sb.toString();
    }

    /**
     * Processes messages from Thorium containing binary data.
     *
     * @param message
     *
     */
    private void handleFreeFormMessage(CommandMessage message, @H NetworkType type) {

        // A payload that does not parse gives null and the message is dropped.
        FreeFormMessage ffm = FreeFormMessage.parse(getApplicationContext(), message.getPayload());

        if (ffm != null) {
            AppLogger.log(TAG, "Received FFM: " + ffm.getType());

            switch (ffm.getType()) {
                case 11: // form web service ack
                    // Each case casts to the subclass the parser returns for that type; a
                    // different class throws ClassCastException.
                    RestAckMessage sam = (RestAckMessage) ffm;
                    AppLogger.log(TAG, "FREE_FORM_TYPE_FORM_WEB_SERVICE_ACK " + sam.toString());
                    handleFormWebServiceAck(sam.getRequestId(), sam);
                    break;
                case 4: // file start
                    AppLogger.log(TAG, "FREE_FORM_TYPE_FILE_START");
                    ExtendedDataMessage xdm = (ExtendedDataMessage) ffm;
                    handleFileStart(xdm, type);
                    break;
                case 5: // file data
                    AppLogger.log(TAG, "FREE_FORM_TYPE_FILE_DATA");
                    handleTransferData((DataMessage) ffm);
                    break;
                case 6: // file ack
                    AppLogger.log(TAG, "FREE_FORM_TYPE_FILE_ACK");
                    // The file ack is rebuilt from the raw buffer instead of being cast.
                    ChannelStatusMessage sdm = new ChannelStatusMessage(ffm.getBuffer().array());
                    handleFileAck(sdm.getChannel(), sdm);
                    break;
                case 72: // Mauritania ack
                    ForecastMessage fcm = (ForecastMessage) ffm;
                    AppLogger.log(TAG, "FREE_FORM_TYPE_MAURITANIA_ACK " + fcm.toString() + " " + fcm.getDetails());
                    // Forecast acks carry no request id, so -1 is passed.
                    handleMauritaniaAck((short) -1, fcm);
                    break;
                case 1: // admin command
                    AppLogger.log(TAG, "FREE_FORM_TYPE_ADMIN_COMMAND");
                    TextResponseMessage trm = (TextResponseMessage) ffm;
                    AdminResultListener adminResultListener = new AdminResultListener(trm.getRequestId(), trm.getCommand());
                    AppLogger.log(TAG, "Received Admin Command: " + trm.getCommand() + " for requestId: " + trm.getRequestId() + " Type " + trm.getType() + "mArgs " + trm.getArgs());
                    // Command values not listed here are ignored and no result is reported.
                    switch (trm.getCommand()) {
                        case 0:
                            String filename;
                            // Any argument other than "formconfig" selects the TCP/IP config file.
                            if (trm.getArgs().equals("formconfig")) {
                                filename = "formconfig.properties";
                            } else {
                                filename = "tcpipconfig.properties";
                            }

                            AppLogger.log(TAG, "Run Command for retrieving config files");
                            File f = new File(Collect.FORMS_PATH, filename);
                            // When the file is missing nothing is sent, so the listener is never
                            // called.
                            if (f.exists()) {
                                MmRequests.sendConfigFile(this, filename, adminResultListener, trm.getRequestId(), trm.getArgs().equals("formconfig"));
                            } else {
                                AppLogger.error(TAG, filename + " does not exist!");
                            }
                            break;
                        case 1:
                            // Other arguments to command 1 do nothing.
                            if (trm.getArgs().equals("RunDiagnostics")) {
                                AppLogger.log(TAG, "Run Diagnostics");
                                MmRequests.runDiagnostics(this, adminResultListener, trm.getRequestId(), true);
                            } else if (trm.getArgs().equals("RunDiagnosticsLight")) {
                                AppLogger.log(TAG, "Run LIGHT Diagnostics");
                                MmRequests.runDiagnostics(this, adminResultListener, trm.getRequestId(), false);
                            }
                            break;
                        case 2:
                            MmRequests.sendOverrideLocationAndTime(CMService.this, adminResultListener, trm.getRequestId());
                            break;
                        case 3:
                            MmRequests.sendTcpipStatus(CMService.this, adminResultListener, trm.getRequestId());
                            break;
                        case 4:
                            MmRequests.sendGpsStatus(CMService.this, adminResultListener, trm.getRequestId());
                            break;
                        // Commands 3 and 6 both send the TCP/IP status.
                        case 6:
                            MmRequests.sendTcpipStatus(CMService.this, adminResultListener, trm.getRequestId());
                            break;
                        case 10:
                            MmRequests.sendOverrideLocation(CMService.this, adminResultListener, trm.getRequestId());
                            break;
                        // The listener does not create a database record for this command.
                        case 11:
                            AppLogger.log(TAG, "Get crash report request");
                            handleCrashReportRequest(trm, adminResultListener);
                            break;
                        // Same as "RunDiagnosticsLight" under command 1.
                        case 13:
                            AppLogger.log(TAG, "Run LIGHT Diagnostics");
                            MmRequests.runDiagnostics(this, adminResultListener, trm.getRequestId(), false);
                            break;
                    }
                    break;
                case 7: // file request
                    AppLogger.log(TAG, "FREE_FORM_TYPE_FILE_REQUEST");
                    StringPairMessage spm = (StringPairMessage) ffm;
                    handleFileRequest(spm.getFirst(), spm.getSecond(), type);
                    break;
                case 2: // file ERS ack
                    AppLogger.log(TAG, "FREE_FORM_TYPE_FILE_ERS_ACK");
                    SettingsMessage sm = (SettingsMessage) ffm;
                    int result = sm.getResult();
                    handleErsAck(result);
                    break;
				case -18: // Marlin Weather alert ack
                    AppLogger.log(TAG, "CMService signalMarlinWeatheralertReceived");
                    break;
				case -69: // Marlin Weather ack
                    if (Feature.MARLINWEATHER.isEnabled()) {
                        notificationHelper.showMarlinWeatherNotification();
                    }
                    AppLogger.log(TAG, "CMService signalMarlinWeatherReceived");
                    // The received flag is set before the broadcast, so receivers can read it.
                    weatherPreferences.setWeatherReceived(true);

                    // Broadcast to the rest of the app that a weather message arrived.
                    final Intent marlinWeatherReceivedIntent = new Intent("action_notification");
                    // Broadcast the event
                    getApplicationContext().sendBroadcast(marlinWeatherReceivedIntent);

                    // Send the response information to the home client.
                    if (homeClientMessenger != null) {
                        Message msg = Message.obtain(null, 8);

                        Bundle bundle = new Bundle();
                        bundle.putInt("key_marlin_weather_received", 1);

                        msg.setData(bundle);
                        try {
                            homeClientMessenger.send(msg);
                        } catch (RemoteException e) {
                            AppLogger.log(TAG, "RemoteException sending email to client: " + e);
                        }
                    }
                    break;
                case 70: // fish recommendation (Vietnam)
                    AppLogger.log(TAG, "FREE_FORM_TYPE_FISH_REC_VIETNAM");
                    FishRecommendationMessage frec = (FishRecommendationMessage)  ffm;
                    // The new-result flag is set even when the record is rejected below.
                    PreferenceUtils.put(this, "FISH_RECOMMENDATIONS_NEW_RESULT_RECEIVED", true);
                    RecommendationRecord record = frec.getRecommendation();

                    final Message response = Message.obtain(null, 18);
                    Bundle data = new Bundle();

                    long fishRecoId;
                    if (record.isValid() && RecommendationStore.canStore(this, record)) {
                        fishRecoId = RecommendationStore.save(this, record);
                    } else {
                        // -213 marks a record that was invalid or could not be stored; the mapping
                        // client receives this value instead of a saved id.
                        fishRecoId = -213;
                    }

                    data.putLong("key_fish_reco_id", fishRecoId);
                    try {
                        // The result is only sent when a mapping client is bound; otherwise it is
                        // dropped.
                        if (mappingMessenger != null) {
                            response.setData(data);
                            mappingMessenger.send(response);
                        }
                    } catch (RemoteException remoteException) {
                        AppLogger.logException(TAG, "Error attempting to redraw Mapping polyline: ", remoteException);
                    }
                    break;
            }
        }
    }
}
