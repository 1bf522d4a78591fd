package com.belvaren.cm.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Y;

import cls.thoriumx.IridiumServiceAPI.IrdSvcOperatingStatus;
import cls.thoriumx.IridiumServiceAPI.Vms;
import com.belvaren.message.FreeFormMessage;
import com.belvaren.cm.exception.BluetoothConnectionException;
import com.belvaren.map.argos.util.ArgosSyncException;
import com.belvaren.util.ZipUtils;
import com.belvaren.util.DialogUtils;

import app.iridium.model.NetworkType;
import app.iridium.model.ModemType;

import fr.mellaren.thorium.exception.ThoriumException;
import fr.mellaren.thorium.services.impl.LeoThoriumService;
import fr.mellaren.thorium.services.impl.TritonThoriumService;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.raltalor.collect.android.Collect;

import com.belvaren.log.AppLogger;
import com.belvaren.cmdb.CmdbUtils;
import com.belvaren.filedb.CmFile;
import com.belvaren.alert.db.AlertDb;
import com.belvaren.util.BeaconPreferences;
import com.belvaren.util.NotificationHelper;
import com.belvaren.marlinweather.prefs.AppPreferences;
import com.belvaren.preferences3.RssiSettings;
import com.belvaren.AppConstants;
import com.belvaren.message.AdminResponseFreeFormMessage;
import com.belvaren.message.GmbcRequestMusterFreeFormMessage;
import app.iridium.model.impl.BinaryMessage;
import app.iridium.model.impl.MailMessage2;
import app.iridium.service.ThoriumService;

public class CMService
        extends Service
        implements Runnable, Handler.Callback, LocationListener
{
    static final String TAG;
    private static final short CODE_ID = 1963;

    private static final long REFRESH_INTERVAL_MS = 30 * 60 * 1000;  //30 minutes

    private static final String KEY_TRANSFER_ID = "cmservice_key_transfer_id";
    private long cmId = -1;
    private long currentRefId = -1;
    private int currentRequestType = -1;

    private ThoriumService thoriumService;
    private int thoriumId;
    private int downloadProgress = 0;

    String currentFormName;

    private BluetoothAdapter bluetoothAdapter;

    private Messenger clientMessenger3;
    private Messenger clientType2048Messenger;
    //fallback Messenger that should receive update when thorium status is changing
    Messenger fallbackMessenger;

    private ServicePreferences connectionManager;
    private AppPreferences mWeatherDataHelper;
    private RssiSettings mTrackingHelper;
    private Date lastLocationTime;
    private Vms vms;
    private NotificationHelper argosSyncer;

    private volatile Handler handler;

    private static final int RETRY_LIMIT = 30;
    private static final String WAKE_LOCK_TAG = "KeepCMServiceWakeLock";
    private static final int TIMEOUT_MS = 30 * 1000;

    @Y
    private static final b.v.a.a.a_2 lock;

    @Y
    public static b.v.a.b_2 getCallback()
    {
        return lock;
    }

    private void sendAlert(Message message)
    {
        long alertId;
        long clientId;
        long requestId;
        if (message.getData() != null) {
            alertId = CmdbUtils.addAlert(this, message.getData());
            if (alertId != -1L) {
                Cursor cursor = null;
                try {
                    cursor = CmdbUtils.getAlert(this, alertId);
                    if (cursor == null || !cursor.moveToFirst()) {
                        AppLogger.error(TAG, "Error retrieving Alert from cm_db ALERT_TABLE.");
                        requestId = -1L;
                        clientId = -1L;
                    } else {
                        int messageType = cursor.getInt(cursor.getColumnIndex("MESSAGE_TYPE"));
                        String alertType = cursor.getString(cursor.getColumnIndex("ALERT_TYPE"));
                        String emailTo = cursor.getString(cursor.getColumnIndex("EMAIL_TO"));
                        String phoneTo = cursor.getString(cursor.getColumnIndex("PHONE_TO"));
                        clientId = message.getData().getLong("key_client_id", -1L);
                        String requestBody = messageType + "," + alertType + "," + emailTo + "," + phoneTo;
                        requestId = CmdbUtils.addRequest(this, message.getData().getLong("key_client_id"), 18,
                                requestBody, alertId);

                        //Prefer the client messenger, then the fallback one
                        Messenger messenger;
                        if (clientMessenger3 != null) {
                            messenger = clientMessenger3;
                        } else if (fallbackMessenger != null) {
                            messenger = fallbackMessenger;
                        } else {
                            messenger = null;
                        }
                        if (messageType == 2) {
                            sendAlertStatus(messenger, message);
                        }
                        if (requestId == -1L) {
                            AppLogger.error(TAG, "Error inserting send Alert request into cm_db REQUEST_TABLE.");
                        } else {
                            CmdbUtils.startRequest(this, requestId, 18);
                            AlertDb.addAlertRequest(this, messageType, message.getData().getLong("key_client_id"),
                                    requestId);
                            if (messenger == null) {
                                AppLogger.error(TAG, "Error sending Status Update to client; client was null.");
                            } else {
                                Bundle bundle = new Bundle();
                                bundle.putLong("key_client_id", clientId);
                                bundle.putLong("key_cm_id", requestId);
                                bundle.putInt("key_request_status", 0);
                                bundle.putInt("key_request_type", 18);
                                Message statusMessage = Message.obtain(null, 2);
                                statusMessage.setData(bundle);
                                try {
                                    messenger.send(statusMessage);
                                } catch (RemoteException e) {
                                    AppLogger.debug(TAG, "Error sending Alert: " + e);
                                }
                            }
                        }
                    }
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
            } else {
                AppLogger.debug(TAG, "Error inserting Alert request into cm_db ALERT_TABLE");
                clientId = -1L;
                requestId = -1L;
            }
        } else {
            AppLogger.debug(TAG, "There is no data in the request message for sending Alert");
            clientId = -1L;
            alertId = -1L;
            requestId = -1L;
        }
        if (alertId != -1L && clientId != -1L && requestId != -1L) {
            playAlertSound(alertId, clientId);
        }
    }

    private void showSyncNotification(String text)
    {
        argosSyncer.showNotification(text, (int) cmId, downloadProgress);
        downloadProgress++;
    }

    @Nullable
    private BluetoothDevice getSavedDevice()
    {
        String macAddress = connectionManager.getMacAddress();
        if (macAddress.length() > 0)
        {
            return bluetoothAdapter.getRemoteDevice(macAddress);
        }
        return null;
    }

    private void sendCrashReport(final Message msg)
    {
        Log.d(TAG, "sendCrashReport");
        final short requestId = msg.getData().getShort("key_client_id");

        String errorMessage = "No filename provided for writing report.";
        int code = -1;
        int status;

        if (msg.getData() != null) {
            final ArrayList<String> filenames = msg.getData().getStringArrayList("key_file_list_local_path");
            if (filenames != null) {
                int numFiles = filenames.size();
                AppLogger.debug(TAG, "Found " + numFiles + " crash reports to send");
                status = 1;
                if (numFiles == 1) {
                    final String filename = filenames.get(0);

                    if (filename != null && filename.trim().length() > 0) {
                        final File file = new File(filename);
                        if (file.exists()) {
                            String crashText = DialogUtils.readFileToString(filename);
                            //Extract date to put in crash
                            String crashDate = "";
                            if (filename.contains("_") && filename.contains(".")) {
                                crashDate = filename.substring(filename.indexOf("_") + 1, filename.lastIndexOf(".")).replace("_", " ");
                            }
                            StringBuilder crashString = new StringBuilder("CrashReport\n");
                            crashString.append(crashDate).append("\n");
                            crashString.append(crashText);

                            //Limit the report to 8000 characters
                            if (crashString.length() > 8000) {
                                crashString = crashString.delete(8000, crashString.length());
                                AppLogger.debug(TAG, "Crash shortened to 8000 characters");
                            }

                            //Strip tabs
                            String crashReport = crashString.toString().replace("\t", "");

                            if (thoriumService.getThoriumStatus()) {
                                int numChunks = crashString.length() / 1500 + 1;
                                AppLogger.debug(TAG, "Sending crash report file by satellite.  Count: " + numChunks);
                                CmdbUtils.addRequest(this, -1, 15, crashReport, numChunks * 65536 + requestId);
                            }
                            errorMessage = null;  //Use default message
                            code = 0;
                        } else {
                            status = 2;
                        }
                    } else {
                        code = -1;
                        status = 2;
                    }
                } else {
                    if (numFiles != 0) {
                        //zip multiple crash reports instead
                        File outputDirectory = new File(getExternalFilesDir(null), "output");
                        outputDirectory.mkdirs();
                        ZipUtils zipUtils = new ZipUtils();
                        ArrayList<File> zipFiles = new ArrayList<>();
                        //Find each crash report and add it to the zip
                        for (String crashFilePath : filenames) {
                            File crashFile = new File(crashFilePath);
                            if (crashFile.exists()) {
                                try {
                                    FileUtils.copyFileToDirectory(crashFile, outputDirectory);
                                    File cutCrash = new File(outputDirectory, crashFile.getName());
                                    zipFiles.add(cutCrash);
                                    FileOutputStream stream = new FileOutputStream(cutCrash, true);
                                    FileChannel outCha = stream.getChannel();
                                    //Limit each copied report to 8000 bytes
                                    outCha.truncate(8000L);
                                    outCha.close();
                                    zipUtils.collectFiles(cutCrash);
                                } catch (IOException crashException) {
                                    //Accept that we couldn't add this crash
                                    AppLogger.error(TAG, "Error while working with report: " + crashFilePath);
                                }
                            }
                        }

                        Calendar calendar = Calendar.getInstance();
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
                        String zipFileName = "GetLastBugReport_" + (int) requestId + "_" + thoriumId + "_" + simpleDateFormat.format(calendar.getTime()) + ".zip";
                        File output = new File(outputDirectory, zipFileName);
                        zipUtils.zipReports(output.getAbsolutePath());

                        CmFile cmFile = new CmFile(output, 15);
                        cmFile.setBackendRequestId(requestId);
                        long fileId = CmdbUtils.addFileFromMessage(this, cmFile);
                        CmdbUtils.addRequest(this, requestId, 3, output.getAbsolutePath(), fileId);
                        //Delete cut files
                        for (File cutFile : zipFiles) {
                            if (cutFile != null && cutFile.exists()) {
                                cutFile.delete();
                            }
                        }
                    } else {
                        CmdbUtils.addRequest(this, -1, 15, "No crash report found", requestId);
                    }
                    errorMessage = null;
                    code = 0;
                    status = 1;
                }
            } else {
                errorMessage = "No filenames provided for writing report.";
                status = 2;
            }
        } else {
            status = 2;
        }
        //Send message back to client
        if (msg.replyTo != null) {
            try {
                Message reply = Message.obtain(null, 2);
                Bundle data = new Bundle();
                data.putInt("key_request_status", status);
                data.putInt("key_request_code", code);
                data.putString("key_request_message", errorMessage);
                reply.setData(data);
                msg.replyTo.send(reply);
            } catch (RemoteException e1) {
                AppLogger.errorWithStackTrace(TAG, "Error replying to run crash report: ", e1);
            }
        }
    }

    private int resolveStatus(@NonNull IrdSvcOperatingStatus thoriumStatus, int region)
    {
        if (region != 0)
        {
            if (region != 2 && region != 3)
            {
                return 0;
            }
            return -1;
        }
        int rssi = thoriumStatus.getIrdRssi();
        return rssi == 0 ? mTrackingHelper.getLastRssiStrengthResultOrDefault(1) : rssi;
    }

    private boolean sendConfigFile(@NonNull final NetworkType networkType)
    {
        //Record number, page count and record size are packed into the reference id
        short recordNumber = (short) ((~0xFFFFFFL & currentRefId) / 16777216L);
        short pageCount = (short) ((0xFF0000L & currentRefId) / 65536L);
        short recordSize = (short) (0xFFFFL & currentRefId);
        StringBuilder fileContent = new StringBuilder();
        String fileName;

        if(currentRequestType == 11)
            fileName = "tcpipconfig.properties";
        else
            fileName = "formconfig.properties";

        File configFile = new File(Collect.FORMS_PATH, fileName);
        FileReader fileReader;
        BufferedReader bufferedReader;
        try
        {
            fileReader = new FileReader(configFile);
            bufferedReader = new BufferedReader(fileReader);
            String currentLine;
            do
            {
                currentLine = bufferedReader.readLine();
                if (currentLine != null)
                {
                    fileContent.append(currentLine);
                    fileContent.append("\n");
                }
            } while (currentLine != null);
            bufferedReader.close();
        } catch (FileNotFoundException e)
        {
            fileContent.append(fileName).append(" does not exist!");
        } catch (IOException e2)
        {
            fileContent.append(fileName).append(": Error reading file.").append("\n").append(e2);
        }
        if (thoriumService.getThoriumStatus())
        {
            Log.d(TAG, "Sending config file by TST");
            //Set number of pages
            if (pageCount == 0) {
                pageCount = (byte) (fileContent.length() / 1500 + 1);
                currentRefId = pageCount * 65536 + recordNumber * 0x0000000100000000L + recordSize;
                CmdbUtils.setRefId(this, cmId, currentRefId);
            }

            int firstIndex = recordNumber * 1500;
            int endIndex = Math.min(firstIndex + 1500, fileContent.length());
            //Cut up data to fit and send it as bytes
            FreeFormMessage responseMessage =
                    new AdminResponseFreeFormMessage(thoriumId,  recordSize, recordNumber, pageCount,
                            fileContent.substring(firstIndex, endIndex));

            BinaryMessage binaryMessage = new BinaryMessage
                    (BeaconPreferences.getBeaconType(this), networkType);
            binaryMessage.setPayload(responseMessage.getBytes2());
            try
            {
                thoriumService.deleteSendingMessage();
                thoriumService.send(binaryMessage);
            }
            catch (ThoriumException tste)
            {
                AppLogger.errorWithStackTrace(TAG, "Error sending Admin Command response: ", tste);
                return false;
            }
        }
        return true;
    }

    private boolean sendEmail(long emailId, @NonNull final NetworkType networkType)
    {
        AppLogger.debug(TAG, "Send email to thorium");

        Cursor cursor = CmdbUtils.getEmail(this, emailId);
        if (cursor != null)
        {
            if (cursor.moveToFirst() && (cursor.getCount() == 1))
            {
                MailMessage2 newMail = new MailMessage2(BeaconPreferences.getBeaconType(this), networkType);

                int cursorIndex = cursor.getColumnIndex("EMAIL_TO");
                String emailTo = cursor.getString(cursorIndex);
                if (emailTo != null && emailTo.trim().length() > 0)
                    newMail.setRecipient(emailTo);

                cursorIndex = cursor.getColumnIndex("CC");
                String emailCc = cursor.getString(cursorIndex);
                if (emailCc != null && emailCc.trim().length() > 0)
                    newMail.setCc(emailCc);

                cursorIndex = cursor.getColumnIndex("BODY");
                String body = cursor.getString(cursorIndex);
                if (body != null && body.trim().length() > 0)
                    newMail.setBody(body);

                cursorIndex = cursor.getColumnIndex("SUBJECT");
                String subject = cursor.getString(cursorIndex);
                if (subject != null && subject.trim().length() > 0)
                    newMail.setSubject(subject);

                cursorIndex = cursor.getColumnIndex("EMAIL_FROM");
                String emailFrom = cursor.getString(cursorIndex);

                if (emailFrom == null || emailFrom.trim().length() == 0)
                {
                    if ("support@company.example".equals(emailTo)) {
                        emailFrom = DialogUtils.getSupportSenderAddress(CMService.this);
                    } else {
                        emailFrom = DialogUtils.getSenderAddress(CMService.this);
                    }
                }
                //Update times:
                Vms vms = null;
                try {
                    if (thoriumService.getThoriumStatus()) {
                        vms = thoriumService.getVms(BeaconPreferences.getBeaconType(this), false);
                    }
                    if (vms != null && vms.getDate() != null) {
                        AppLogger.debug(TAG, "DEV: VMS Date format: " + vms.getDate());
                        AppLogger.debug(TAG, "DEV: VMS Date millis: " + vms.getDate().getTime());

                        int timezoneOffset = vms.getDate().getTimezoneOffset();
                        long longVal = vms.getDate().getTime() + timezoneOffset * 60 * 1000 * -1;
                        AppLogger.debug(TAG, "DEV: VMS Date with offSet: " + longVal);

                        lastLocationTime = vms.getDate();
                        this.vms = vms;

                        final Date newDate = new Date(longVal);
                        AppLogger.debug(TAG, "DEV: VMS Date 3 "+newDate);
                        AppLogger.debug(TAG, "DEV: VMS Date millis 3 "+newDate.getTime());

                        AppLogger.debug("LTC", "vms not null");
                        newMail.setTime(newDate);

                    } else {
                        AppLogger.debug(TAG,"Error sending email: VMS unavailable");
                        cursor.close();
                        return false;
                    }

                } catch (ThoriumException tste) {
                        cursor.close();
                }
                try
                {
                    newMail.setSender(emailFrom);
                    thoriumService.deleteSendingMessage();
                    if (thoriumService.send(newMail))
                    {
                        AppLogger.debug(TAG, " Send mail -> " + newMail.toString());
                        cursor.close();
                        return true;
                    }
                    AppLogger.debug(TAG, "Send email failed.");
                } catch (ThoriumException tste)
                {
                    AppLogger.debug(TAG, "Error sending email: " + tste);
                    cursor.close();
                }
            } else
                AppLogger.debug(TAG, "Can't find email " + emailId + "  Count = " + String.valueOf(cursor.getCount()));
            cursor.close();
        } else
            AppLogger.debug(TAG, "Can't find email " + emailId + " Cursor is null");

        return false;
    }

    private void sendGetTransmitters(@NonNull String body) throws ArgosSyncException
    {
        try
        {
            FreeFormMessage freeFormMessage = new GmbcRequestMusterFreeFormMessage(body);
            BinaryMessage binaryMessage =
                    new BinaryMessage(BeaconPreferences.getBeaconType(this), NetworkType.IRIDIUM);
            binaryMessage.setPayload(freeFormMessage.getBytes2());
            AppLogger.debug(TAG, "Delete sending message");
            thoriumService.deleteSendingMessage();
            AppLogger.debug(TAG, "Send freeform Argos get transmitters");
            if (!thoriumService.send(binaryMessage))
                AppLogger.error(TAG, "Problem while sending Argos get transmitters freeform.");
        } catch (ThoriumException e)
        {
            AppLogger.error(TAG, "Problem while sending Argos get transmitters freeform. Thorium Ex: " + e.toString());
            throw new ArgosSyncException(getString(com.belvaren_marlin.R.string.argos_sync_error_message_sending_satellite_packet));
        }
    }

    private void sendMarlinWeatherStatus(final Messenger fallbackMessenger)
    {
        final int status = mWeatherDataHelper.getMarlinWeather() ? 1 : 0;
        AppLogger.debug(TAG, "getMarlinWeatherReportStatus " + status);
        if (fallbackMessenger != null)
        {
            Message msg = Message.obtain(null, 8);
            Bundle data = new Bundle();
            data.putInt("key_marlin_weather_received", status);
            msg.setData(data);
            try
            {
                AppLogger.debug(TAG, "Sending: " + msg.what + ", "+msg.arg1+", "+msg.arg2);
                fallbackMessenger.send(msg);
            } catch (RemoteException e)
            {
                //Ignore errors sending message
            }
        }
    }

    private void tryThoriumConnection(final BluetoothDevice btDevice, final Messenger fallbackMessenger) {
        tryThoriumConnection(btDevice, fallbackMessenger, false);
    }

    private void tryThoriumConnection(final BluetoothDevice btDevice, final Messenger fallbackMessenger, boolean retry) {
        if (btDevice == null)
        {
            AppLogger.error(TAG, "tryThoriumConnection: Device null. Aborting");
            return;
        }
        AppLogger.debug(TAG, "tryThoriumConnection: "+btDevice.getName());
        if (retry) {
            thoriumService.disconnect();
            //Switch to the other modem type on retry
            if (thoriumService instanceof LeoThoriumService) {
                requestBeaconTypeManagement(ModemType.TRITON);
            } else {
                requestBeaconTypeManagement(ModemType.LEO);
            }
        }
        sendConnectionUpdate(fallbackMessenger, 6, -1, -1);
        final boolean thoriumServiceStatus = thoriumService.getThoriumStatus();
        AppLogger.debug(TAG, "mSatelliteService.getThoriumStatus() " + thoriumServiceStatus);
        if (thoriumServiceStatus && !(thoriumService.getDeviceAddress().equals(btDevice.getAddress())))
        {
            thoriumId = -1;
            thoriumService.disconnect();
        }

        if (!(thoriumService.isConnected(false))) {
            thoriumService.setDeviceAddress(btDevice.getAddress());
            thoriumId = -1;
            AppLogger.debug(TAG, "Connecting to: " + btDevice.getName());
            AppLogger.debug(TAG, "BluetoothDevice Category: " + btDevice.getBluetoothClass());

            try {
                thoriumService.connect(CMService.this, btDevice);
                AppLogger.debug(TAG, "Connected to beacon. Triton? " + (thoriumService instanceof TritonThoriumService));
                {
                    Message msg  = Message.obtain(null, 0, 0, 0, btDevice);
                    if (fallbackMessenger != null) {
                        fallbackMessenger.send(msg);
                    }
                    if (this.fallbackMessenger != null && !this.fallbackMessenger.equals(fallbackMessenger)) {
                        this.fallbackMessenger.send(Message.obtain(msg));
                    }
                }
                sendConnectionUpdate(fallbackMessenger, 8, -1, 1);
                registerMessageListener(fallbackMessenger);
                thoriumId = thoriumService.getThoriumId();
                clearServiceListener();
                if (thoriumService instanceof LeoThoriumService && thoriumId == -213) {
                    sendConnectionUpdate(fallbackMessenger, 9, -1, 1);
                    return;
                }

                updateRegionFromVmsYear();

                //- Note which devices we've tried
                final SharedPreferences sharedPrefs = getSharedPreferences("cmservice_prefs", AppConstants.PREFS_MODE);
                SharedPreferences.Editor editor = sharedPrefs.edit();
                //- just keep adding devices
                editor.putBoolean(btDevice.getAddress(), true);
                editor.apply();

                //- If OK, set value and send message
                Message message = Message.obtain(null, 1, 0, thoriumId);
                if (fallbackMessenger != null) {
                    fallbackMessenger.send(message);
                }
                if (this.fallbackMessenger != null && !this.fallbackMessenger.equals(fallbackMessenger)) {
                    this.fallbackMessenger.send(Message.obtain(message));
                }
            } catch (BluetoothConnectionException bce) {
                AppLogger.errorWithStackTrace(TAG, "Caught Bluetooth connection exception!: ", bce);

                int status = 2;
                if (connectionManager.hasKey(btDevice.getAddress())) {
                    status = 4;
                    AppLogger.warning(TAG, "Still trying");
                } else {
                    connectionManager.clearMacAddress();
                }
                thoriumService.disconnect();
                int code = 3;
                if (status == 2) {
                    code = 1;
                }

                try {
                    //- Notify UI
                    Message message = Message.obtain(null, 1, code, -1);
                    if (fallbackMessenger != null) {
                        fallbackMessenger.send(message);
                    }
                    if (this.fallbackMessenger != null && !this.fallbackMessenger.equals(fallbackMessenger)) {
                        this.fallbackMessenger.send(Message.obtain(message));
                    }
                } catch (RemoteException remoteException) {
                    AppLogger.errorWithStackTrace(TAG, "Remote error sending update: ", remoteException);
                }
            } catch (ThoriumException tste) {
                AppLogger.errorWithStackTrace(TAG, "tryThoriumConnection: Caught ThoriumException. 1st try. Retrying in 1s", tste);
                sendConnectionUpdate(fallbackMessenger, 9, -1, -1);
                handler.postDelayed(new MessengerRunnable(this, fallbackMessenger, retry), 1000L);
            } catch (RemoteException remoteException) {
                AppLogger.errorWithStackTrace(TAG, "Remote error sending update: ", remoteException);
            } finally {
                clearServiceListener();
            }
        } else {
            Message message = Message.obtain(null, 1, 0, thoriumId);
            try {
                if (fallbackMessenger != null) {
                    fallbackMessenger.send(message);
                }
                if (this.fallbackMessenger != null && !this.fallbackMessenger.equals(fallbackMessenger)) {
                    this.fallbackMessenger.send(Message.obtain(message));
                }
            } catch (RemoteException remoteException) {
                AppLogger.errorWithStackTrace(TAG, "Remote error sending update: ", remoteException);
            }
        }
    }
}
