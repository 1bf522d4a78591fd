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
import android.text.TextUtils;

import androidx.annotation.H;
import androidx.annotation.I;
import androidx.annotation.Y;

import cls.thoriumx.IridiumServiceAPI.IrdSvcOperatingStatus;
import cls.thoriumx.IridiumServiceAPI.IrdSvcReturnCode;
import cls.thoriumx.IridiumServiceAPI.Vms;
import com.belvaren.webservice.ThoriumClient;
import com.belvaren.cmdb.CmdbUtils;
import com.belvaren.message.AdminResponseFreeFormMessage;
import com.belvaren.message.FreeFormMessage;
import com.belvaren.message.MarlinAlertMessage;
import com.belvaren.alert.db.AlertDb;
import com.belvaren.contact.model.Alert;
import com.belvaren.contact.model.WeatherLocation;
import com.belvaren.log.AppLogger;
import com.belvaren.map.argos.util.ArgosSyncException;
import com.belvaren.marlinweather.model.WeatherAlert;
import com.belvaren.datacounter.AppPreferences;
import com.belvaren.util.BeaconPreferences;
import com.belvaren.util.DialogUtils;
import com.belvaren.util.ZipUtils;

import app.iridium.model.FullMessage;
import app.iridium.model.NetworkType;
import app.iridium.model.impl.BinaryMessage;
import app.iridium.service.ThoriumService;

import fr.mellaren.thorium.exception.ThoriumException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Minutes;
import org.json.JSONException;

public class CMService extends Service implements Runnable, Handler.Callback, LocationListener {
    static final String TAG;

    // 30 minutes in milliseconds
    private static final long REFRESH_INTERVAL_MS = 1000 * 60 * 30;
    private static final String WAKE_LOCK_TAG = "KeepCMServiceWakeLock";
    private static final int RETRY_LIMIT = 30;
    private static final String KEY_MAC_ADDR = "cmservice_key_mac_addr";

    // Signal state reported to clients
    private int serviceState = -1;

    // Communication channels between client apps and this service
    Messenger primaryMessenger;
    Messenger fallbackMessenger;

    // Connection to the Thorium device
    private app.iridium.service.ThoriumService thoriumService;

    @Y
    private static final b.v.a.a.a_2 lock;
    private AppPreferences adminSettings;
    private int thoriumId;

    // Reference id of the request/message that is currently being worked on
    private long currentRefId = -1;

    String currentFormName;

    // Thorium id sent along with a weather request over the internet:
    // the own id if known, otherwise the one from the admin settings
    private int fallbackThoriumId;

    private String email;

    private String apid;

    // Id of the CMDB message that is being worked on
    private long cmId = -1;

    // Id of the client that is currently being serviced
    private long clientId = -1;

    private boolean handleMmResponse(String response, @H NetworkType activeConnection) {
        byte messageType   = (byte) ((this.currentRefId / (1024 * 1024 * 256)));
        byte command       = (byte) ((this.currentRefId % (1024 * 1024 * 256)) / (1024 *
                1024 * 16));
        short sequence     = (short) (byte) (((this.currentRefId % (1024 * 1024 * 256)) % (1024 *
                1024 * 16)) / (1024 * 64));
        short requestHash  = (short)(((this.currentRefId % (1024 * 1024 * 256)) % (1024 *
                1024 * 16)) % (1024 * 64));

        AppLogger.debug(TAG, "Sending MM response: " + messageType + " command: " + command +
                " for request: " + requestHash + " mCurrentRequestReferenceID: " +
                currentRefId + " sequence: " + sequence);

        boolean done = true;
        if (messageType == 1) {
            AppLogger.error(TAG, "MM Failure: " + response);
            FreeFormMessage adminMessage = new AdminResponseFreeFormMessage(
                    thoriumId, requestHash, (short) 0, (short) 1, response);

            BinaryMessage mmResponse = new BinaryMessage(BeaconPreferences.getBeaconType(this), activeConnection);
            mmResponse.setPayload(adminMessage.getBytes2());

            try {
                thoriumService.connect();
                thoriumService.send(mmResponse);
            } catch (ThoriumException e) {
                AppLogger.errorWithStackTrace(TAG, "Error sending MM response: ", e);
                return false;
            }
        }
        else {
            switch (command) {
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    AppLogger.debug(TAG, "CM_ADMIN_COMMAND VALUE IS  " + response);
                    FreeFormMessage adminMessage = new AdminResponseFreeFormMessage(
                            messageType, requestHash, sequence, (short) 1, response);

                    BinaryMessage mmResponse = new BinaryMessage(BeaconPreferences.getBeaconType(this), activeConnection);
                    mmResponse.setPayload(adminMessage.getBytes2());

                    try {
                        thoriumService.connect();
                        thoriumService.send(mmResponse);
                    } catch (ThoriumException e) {
                        AppLogger.errorWithStackTrace(TAG, "Error sending MM response: ", e);
                        return false;
                    }
                    break;
                case 10:
                case 11:
                    AppLogger.debug(TAG, "CM_ADMIN_COMMAND VALUE IS  " + response);
                    FreeFormMessage adFFMsg = new AdminResponseFreeFormMessage(
                            thoriumId, requestHash, sequence, (short) 1, response);

                    BinaryMessage adMsg = new BinaryMessage(BeaconPreferences.getBeaconType(this), activeConnection);
                    adMsg.setPayload(adFFMsg.getBytes2());

                    try {
                        thoriumService.connect();
                        thoriumService.send(adMsg);
                    } catch (ThoriumException e) {
                        AppLogger.errorWithStackTrace(TAG, "Error sending MM response: ", e);
                        return false;
                    }
                    break;
                case 0:
                    // Run command: reports the tcp/ip config
                    AppLogger.debug(TAG, "CM_ADMIN_COMMAND_RUN_COMMAND");
                    AppLogger.debug(TAG, "value is " + response);
                    AppLogger.debug(TAG, "mThoriumID is " + thoriumId + " requestId " +
                            requestHash + " sequence " + sequence);
                    String newString = response + "\n ";

                    AppLogger.debug(TAG, "Sending tcp/ip config report: " + response);
                    adminMessage = new AdminResponseFreeFormMessage(
                            thoriumId, requestHash, sequence, (short) 1, "" + newString);

                    BinaryMessage adminBinaryMessage = new BinaryMessage(BeaconPreferences.getBeaconType(this), activeConnection);
                    adminBinaryMessage.setPayload(adminMessage.getBytes2());

                    try {
                        thoriumService.connect();
                        thoriumService.send(adminBinaryMessage);
                    } catch (ThoriumException e) {
                        AppLogger.errorWithStackTrace(TAG, "Error sending MM response in Config " +
                                "Admin Command: ", e);
                        return false;
                    }
                    break;

                case 1:
                    // Diagnostic report: check that filename is valid
                    if(response != null && !response.isEmpty() && response.charAt(0) == File.separatorChar) {
                        File diagnosticReportFile = new File(response);
                        if(diagnosticReportFile.exists()) {
                            // Read the file contents
                            StringBuilder text = new StringBuilder();
                            try {
                                BufferedReader br = new BufferedReader(new FileReader(diagnosticReportFile));
                                String line;
                                while ((line = br.readLine()) != null) {
                                    text.append(line);
                                    text.append("\n");
                                }
                                br.close();
                            }
                            catch (IOException e) {
                                AppLogger.errorWithStackTrace(TAG, "Error reaing MM file: ", e);
                            }
                            AppLogger.debug(TAG, "Sending diagnostic report: " + response);

                            // Limit the report to 1500 characters
                            if (text.length() > 1500) {
                                text.delete(1500, text.length());
                            }

                            adminMessage = new AdminResponseFreeFormMessage(
                                    thoriumId, requestHash, sequence, (short) 1, text.toString());

                            adminBinaryMessage = new BinaryMessage(BeaconPreferences.getBeaconType(this),
                                    activeConnection);
                            adminBinaryMessage.setPayload(adminMessage.getBytes2());

                            try {
                                thoriumService.connect();
                                thoriumService.send(adminBinaryMessage);
                            } catch (ThoriumException e) {
                                AppLogger.errorWithStackTrace(TAG, "Error sending MM response: ", e);
                                done = false;
                            }
                        }
                        else {
                            CmdbUtils.markCompletedLogged(this, cmId);
                            clearCurrentRequest();
                            done = false;
                        }
                    }
                    else {
                        CmdbUtils.markCompletedLogged(this, cmId);
                        clearCurrentRequest();
                        done = false;
                    }
                    break;
                case 2:
                    File diagnosticLogFile = new File(response);
                    if(diagnosticLogFile.exists()) {
                        // Read the file contents
                        StringBuilder text = new StringBuilder();
                        try {
                            BufferedReader br = new BufferedReader(new FileReader(diagnosticLogFile));
                            String line;
                            while ((line = br.readLine()) != null) {
                                text.append(line);
                                text.append("\n");
                            }
                            br.close();
                        }
                        catch (IOException e) {
                            AppLogger.errorWithStackTrace(TAG, "Error reaing MM file: ", e);
                        }

                        adminMessage = new AdminResponseFreeFormMessage(
                                thoriumId, requestHash, sequence, (short) 1, text.toString());

                        adminBinaryMessage = new BinaryMessage(BeaconPreferences.getBeaconType(this),
                                activeConnection);
                        adminBinaryMessage.setPayload(adminMessage.getBytes2());

                        try {
                            thoriumService.connect();
                            thoriumService.send(adminBinaryMessage);
                        } catch (ThoriumException e) {
                            AppLogger.errorWithStackTrace(TAG, "Error sending MM response: ", e);
                            return false;
                        }
                    }
                    else {
                        done = false;
                    }
                    break;
                default:
                    done = false;
                    break;
            }
        }
        if (!done) {
            clearCurrentRequest();
        }
        return true;
    }

    /**
     * Sends the stored weather request over the internet
     * @param requestId The weather request id
     * @return True for success
     */
    private boolean sendWeatherRequestToInternet(long requestId) {
        AppLogger.debug(TAG, "Send weather request to Internet");
        Cursor cursor = CmdbUtils.getWeatherRequest(this, requestId);
        try {
            AppLogger.debug(TAG, "cursor count" + cursor.getCount());
            if (cursor.moveToFirst() && cursor.getCount() == 1) {
                long requestID = cursor.getLong(cursor.getColumnIndex("REQUEST_ID"));
                int type = cursor.getInt(cursor.getColumnIndex("REQUEST_TYPE"));
                String areaOrZone = cursor.getString(cursor.getColumnIndex("AREA_OR_ZONE"));
                double latitude = cursor.getDouble(cursor.getColumnIndex("LAT"));
                double longitude = cursor.getDouble(cursor.getColumnIndex("LON"));

                WeatherLocation weatherRequest = null;
                String areaID;
                String area;

                AppLogger.debug(TAG,"CMSERVICE APID is " + apid);

                if (type == 0) {
                    areaID = "";
                    area = areaOrZone;

                } else if (type == 1) {
                    areaID = areaOrZone;
                    area = "";

                } else {
                    areaID = "";
                    area = "";
                }
                try {
                    if (this.thoriumId > 0)
                        fallbackThoriumId = this.thoriumId;
                    else
                        fallbackThoriumId = Integer.valueOf(adminSettings.getThoriumId("0"));

                    AppLogger.debug(TAG, "Area String = " + areaID);
                    AppLogger.debug(TAG, "lat String = " + latitude);
                    AppLogger.debug(TAG, "lon String = " + longitude);
                    AppLogger.debug(TAG, "requestId String = " + requestID);
                    AppLogger.debug(TAG, "mThoriumID String = " + fallbackThoriumId);
                    AppLogger.debug(TAG, "type String = " + type);
                    AppLogger.debug(TAG, "Apid String = " + apid);

                    weatherRequest = new WeatherLocation(areaID, type, latitude, longitude,
                            (int) requestID, "", fallbackThoriumId, "", area);
                    return ThoriumClient.sendWeather(weatherRequest, this.apid, this.email);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } finally {
            cursor.close();
        }
        return false;
    }

    private void setupRepeatedPdr(boolean enable, int rate, Messenger messenger){
        AppLogger.verbose(TAG,"setupRepeatedPDR - enable : "+enable + ", frequency : " + rate);
        try {
            if (DialogUtils.isIxModel() && thoriumService.isConnected()) {
                IrdSvcReturnCode code = thoriumService.setupRepeatedPdr(enable, rate);

                Bundle bundle = new Bundle();
                bundle.putParcelable("key_setup_repeated_pdr_status", code);

                Message message = new Message();
                message.what = 12;
                message.setData(bundle);

                if (messenger != null) {
                    messenger.send(message);
                }
            }
        } catch (ThoriumException | RemoteException e) {
            AppLogger.errorWithStackTrace(TAG, e.getMessage(), e);
        }
    }

    private boolean handleMarlinWeatherAlert(byte[] payload) {
        boolean result = true;
        MarlinAlertMessage marlinAlert = new MarlinAlertMessage(payload);
        WeatherAlert alert = marlinAlert.getAlert();

        if (marlinAlert.isEmpty()) {
            CmdbUtils.deleteWeatherAlertByName(this, alert.getTyphoonName());
            result = false;

            Intent intent = new Intent();
            intent.setAction("com.belvaren_marlin.action.marlinweatheralertdelete");
            intent.putExtra("android.intent.extra.DATA_REMOVED", alert.getTyphoonName().trim());
            sendBroadcast(intent);

        } else {
            CmdbUtils.addWeatherReport(this, alert);
        }
        return result;
    }

    /**
     * Replies to the request of the last known location
     * @param replyTo Messenger to reply to
     * @param msg The VMS message
     */
    private void replyLocation(Messenger replyTo, Vms msg) {
        try {
            Message replyMessage = Message.obtain(null, 4);
            Bundle data = new Bundle();
            replyMessage.setData(data);

            if (msg != null) {
                AppLogger.debug(TAG, "Location HDOP: " + msg.getHdop());
                if (!TextUtils.isEmpty(msg.getLatitude()) &&
                        !TextUtils.isEmpty(msg.getLongitude()) &&
                        msg.getDate() != null)
                {
                    data.putBoolean("key_loc_avail", true);
                    data.putString("key_loc_lat", msg.getLatitude());
                    data.putString("key_loc_lon", msg.getLongitude());
                    data.putLong("key_loc_date", msg.getDate().getTime());
                    data.putBoolean("key_loc_system_date_check", isSystemDateCorrect(msg.getDate()));
                    data.putInt("key_loc_heading", msg.getHeading());
                    data.putFloat("key_loc_speed", msg.getSpeed());
                } else {
                    data.putBoolean("key_loc_avail", false);
                }

                // Update the Thorium service state based on location accuracy
                if (!DialogUtils.isIxModel()) {
                    if (msg.getHdop() == 0)
                        serviceState = 5;
                    else if (msg.getHdop() > 0 && msg.getHdop() <= 2)
                        serviceState = 4;
                    else if (msg.getHdop() > 2 && msg.getHdop() <= 5)
                        serviceState = 3;
                    else if (msg.getHdop() > 0 && msg.getHdop() <= 10)
                        serviceState = 2;
                    else if (msg.getHdop() > 0 && msg.getHdop() <= 20)
                        serviceState = 1;
                    else if (msg.getHdop() > 20)
                        serviceState = 0;
                }

            } else {
                data.putBoolean("key_loc_avail", false);
            }

            if(DialogUtils.isIxModel()) {
                try{
                    IrdSvcOperatingStatus ixStatus = thoriumService.getOperatingStatus();
                    if(ixStatus!=null) {
                        serviceState = resolveStatus(ixStatus, computeRssiState(ixStatus));
                    }
                    AppLogger.info(TAG,"RSSI : RSSI signal strength from cache : "+ serviceState);
                } catch (ThoriumException e) {
                    AppLogger.error(TAG,"Error getting operating status");
                }
            }

            data.putInt("key_thorium_rssi", serviceState);
            replyTo.send(replyMessage);

        } catch (RemoteException e) {
            AppLogger.debug(TAG, "Exception replying to remote: " + e);
        }
    }

    /**
     * Process an incoming weather email. The subject holds the request id, optionally
     * followed by the part number and the total number of parts.
     * @param message The weather message
     */
    private void handleWeatherEmail(FullMessage message) {
        boolean messageComplete = false;
        String forecastText = message.getBody();
        String[] subjectComponents = message.getSubject().split("\\.");

        long requestId, forecastRowId = -1;
        int messageNumber, totalMessageCount;
        if (subjectComponents.length == 1) {
            // Case: single part forecast
            AppLogger.debug(TAG, "Received weather response for request: " + subjectComponents[0]);
            requestId = Long.parseLong(subjectComponents[0]);
            totalMessageCount = 1;
            messageNumber = 1;
            messageComplete = true;

        } else if (subjectComponents.length == 3) {
            // Case: multiple part forecast
            AppLogger.debug(TAG, "Received weather response for request: "  + subjectComponents[0] + " part " + subjectComponents[1] + " of " + subjectComponents[2]);
            requestId = Long.parseLong(subjectComponents[0]);
            messageNumber = Integer.parseInt(subjectComponents[1]);
            totalMessageCount = Integer.parseInt(subjectComponents[2]);

            messageComplete = totalMessageCount == 1;

        } else {
            // Unknown subject
            AppLogger.error(TAG, "Weather email subject format incorrect!");
            return;
        }

        // If a multipart message, insert into an intermediary table and see if the message
        // is complete
        if (!messageComplete) {

            Cursor cursor = CmdbUtils.getWeatherMessagesByRequest(this, requestId);
            if (cursor != null && cursor.moveToFirst()) {
                forecastRowId = cursor.getInt(cursor.getColumnIndex("_ID"));
                totalMessageCount = cursor.getInt(cursor.getColumnIndex("TOTAL_MESSAGE_COUNT"));
                int receivedMessageCount = cursor.getInt(cursor.getColumnIndex("MESSAGE_COUNT")) + 1;

                // Set the piece identifier
                String piece = "<PIECE:" + String.valueOf(messageNumber) + ">" +
                        forecastText + "</PIECE>";
                String previousForecastText = cursor.getString(cursor.getColumnIndex("FORECAST"));
                forecastText = previousForecastText + piece;
                if (receivedMessageCount == totalMessageCount) {
                    forecastText = addStuffing(forecastText, totalMessageCount);
                    messageComplete = true;
                }
                CmdbUtils.updateWeatherForecast(this, forecastRowId, receivedMessageCount, forecastText);
            } else {
                forecastRowId = CmdbUtils.addWeatherMessage(this, requestId, totalMessageCount, "<PIECE:" + String.valueOf(messageNumber) + ">" +
                        forecastText + "</PIECE>");
            }
            if (cursor != null)
                cursor.close();
        }

        if (messageComplete) {
            boolean delivered = false;
            if (primaryMessenger != null) {
                Message messageToSend = Message.obtain(null, 6);
                Bundle weatherResponseData = new Bundle();
                weatherResponseData.putLong("key_weather_id", requestId);
                weatherResponseData.putString("key_weather_forecast", forecastText);
                messageToSend.setData(weatherResponseData);
                try {
                    primaryMessenger.send(messageToSend);

                    // If the message was received by the primaryMessenger, delete it from the weather messages table
                    if(forecastRowId != -1)
                        CmdbUtils.deleteWeatherMessage(this, forecastRowId);
                    delivered = true;

                } catch (RemoteException e) {
                    AppLogger.debug(TAG, "RemoteException sending email to client: " + e);
                }
            } else if (fallbackMessenger != null) {
                Message messageToSend = Message.obtain(null, 6);
                Bundle weatherResponseData = new Bundle();
                weatherResponseData.putLong("key_weather_id", requestId);
                weatherResponseData.putString("key_weather_forecast", forecastText);
                messageToSend.setData(weatherResponseData);
                try {
                    fallbackMessenger.send(messageToSend);
                } catch (RemoteException e) {
                    AppLogger.debug(TAG, "RemoteException sending email to home client: " + e);
                }
            }

            // Unless the primary client received it, store the forecast and queue a task for it
            if (!delivered) {
                CmdbUtils.addTask(this, 1, forecastRowId == -1
                        ? CmdbUtils.addWeatherMessage(this, requestId, totalMessageCount, forecastText)
                        : forecastRowId);
                broadcastProcessing(CmdbUtils.countTasksTypeOne(this));
            }
        }
    }

    /**
     * Evaluates GPS timestamp and device internal time
     * @param gpsTimestamp the GPS time
     * @return true if the timestamps are at most 30 minutes apart
     */
    private boolean isSystemDateCorrect(Date gpsTimestamp){
        DateTime gpsDate = new DateTime(gpsTimestamp);
        DateTime systemDate = new DateTime(); // defaults to System timezone
        boolean correctDateFormat = Math.abs(Minutes.minutesBetween(gpsDate.withZoneRetainFields(DateTimeZone.UTC),systemDate.withZone(DateTimeZone.UTC)).getMinutes()) <= 30;
        AppLogger.debug(TAG, "System date correct: " + correctDateFormat);
        return correctDateFormat;
    }

    private int getDefaultRssi(@I NetworkType networkType){
        if ( networkType == NetworkType.CELLULAR){
            return -5;
        }else{
            return -3;
        }
    }

    private void handleAlertDelete(Messenger secondaryReplyTo, Message msg){
        Bundle data = msg.getData();
        long startReferenceID = data.getLong("key_alert_start_ref_id", -1L);
        Alert alert = AlertDb.getAlertById(this,startReferenceID);
        if ( alert != null ){
            if (clientId == alert.getClientId()) clearCurrentRequest();
            AlertDb.markAlertSent(this, alert.getRowId(), alert.getCmId());
            // Update UI
            if ( secondaryReplyTo != null ){
                Bundle bundle = new Bundle();
                bundle.putLong("key_client_id",alert.getClientId());
                bundle.putLong("key_cm_id",alert.getCmId());
                bundle.putInt("key_request_status", 4);
                bundle.putInt("key_request_type", 18);
                Message message = Message.obtain(null, 2);
                message.setData(bundle);
                try {
                    secondaryReplyTo.send(message);
                } catch (RemoteException e) {
                    AppLogger.debug(TAG, "Error sending Alert: " + e);
                }
            }
        }
    }

    private void handleArgosResponseFile(File argosResponseFile) {

        String fileContent = "";

        AppLogger.debug(TAG, "Handling ARGOS response file: " + argosResponseFile.getName());

        BufferedInputStream bis = null;
        try {
            if (argosResponseFile.getName().toLowerCase().endsWith(".zip")) {
                AppLogger.debug(TAG, "Unzipping ARGOS response file: " + argosResponseFile.getName() + "...");
                ZipUtils zipEngine = new ZipUtils();
                String unzippedContent = zipEngine.readFirstEntry(argosResponseFile);
                if (unzippedContent != null)
                    fileContent = unzippedContent;

            } else {
                bis = new BufferedInputStream(new FileInputStream(argosResponseFile));
                byte[] bArray = new byte[(int) argosResponseFile.length()];
                bis.read(bArray,0,(int) argosResponseFile.length());
                bis.close();

                fileContent = new String(bArray, "UTF-8");
            }
        } catch (IOException e) {
            AppLogger.error(TAG,"Error while processing ARGOS response file! Filename: " + argosResponseFile.getName());
            AppLogger.error(TAG, "Exception: " + e.toString());
        } finally {
            if (bis!=null)
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }

        try {
            // Synchronize with ArgosMAp
            handleArgosContent(fileContent);
        } catch (ArgosSyncException e) {
            AppLogger.error(TAG, "Error while processing ARGOS response.");
        }
        // Delete ARGOS file
        argosResponseFile.delete();
    }

}
