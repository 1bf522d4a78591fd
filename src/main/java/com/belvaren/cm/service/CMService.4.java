package com.belvaren.cm.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.database.Cursor;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;
import cls.thoriumx.IridiumServiceAPI.Vms;
import com.obvavik.utils.NetworkUtils;
import com.belvaren.cmdb.CmdbUtils;
import com.belvaren.payload.EmailMessage;
import com.belvaren.log.AppLogger;
import com.belvaren.util.BeaconPreferences;
import com.belvaren.util.DelayHelper;

import app.iridium.model.BeaconApi;
import app.iridium.model.FormType;
import app.iridium.model.ModemType;
import app.iridium.model.NetworkType;
import app.iridium.model.impl.ChannelCounters;
import app.iridium.model.impl.NetworkStatus;

import app.iridium.thorium.service.ThoriumService;

import fr.mellaren.thorium.exception.ThoriumException;
import fr.mellaren.thorium.services.impl.BaseThoriumService;
import fr.mellaren.thorium.services.impl.TritonThoriumService;
import fr.mellaren.thorium.services.impl.TstThoriumService;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * CMService acts as the connector between the various applications and the thorium library.
 * All commands and messages are passed to/from various messengers.
 */
public class CMService extends Service implements Runnable, Handler.Callback, LocationListener {

    static final String TAG = CMService.class.getSimpleName();

    private static final String MAC_ADDR_KEY = "cmservice_key_mac_addr";

    private static final String KEY_TRANSFER_ID = "cmservice_key_transfer_id";
    private static final int TIMEOUT_MS = 30000;
    private static final int RETRY_LIMIT = 30;
    private static final int INVALID_ID = -2;
    private static final int MAX_RETRIES2 = 3;
    private static final int MODE_DEFAULT = 4;
    private static final int MSG_SEND_COMMAND = 5;
    private static final int MAX_DOWNLOAD_ATTEMPTS = 6;
    private static final int FLAG_ACTIVE = 0x1;
    private static final int FLAG_DOWNLOADING = 0x4;
    private static final String WAKE_LOCK_TAG = "KeepCMServiceWakeLock";

    Messenger fallbackMessenger; // messenger for client type 16
    Messenger clientType4Messenger; // messenger for client type 4
    private Messenger clientType256Messenger; // messenger for client type 256
    private Messenger clientType512Messenger; // messenger for client type 512
    Messenger clientType8Messenger; // messenger for client type 8
    private Messenger clientType32Messenger; // messenger for client type 32
    private Messenger dteReplyTo; // messenger for client type 64
    private Messenger argosMessenger; // messenger for client type 1024
    private Messenger clientType2048Messenger; // messenger for client type 2048
    Messenger formReplyTo; // messenger for client type 2
    Messenger clientMessenger2; // messenger for client type 1
    private Messenger clientMessenger3; // messenger for client type 128
    private ArrayList<Messenger> registeredClients; // List of all messengers registered with this service
    Set<Messenger> pendingClients = new HashSet<>(); // List of all register messengers requesting a location update

    private ServicePreferences connectionManager;
    private BluetoothAdapter bluetoothAdapter;
    private ThoriumService thoriumService;
    private int thoriumId;
    private Vms vms;
    private Date lastLocationTime;
    private long cmId = -1L;

    private boolean connectRequested = false;
    private boolean alertPending = false;

    @Override
    public boolean handleMessage(Message message) {
        AppLogger.debug(TAG, "handleMessage: " + message.what);
        AppLogger.debug(TAG, "handleMessage type: " + message.arg1);
        switch (message.what) {
            case -10:
                handleServiceCheck();
                break;

            case -9:
                // Forget the last known location and request a new one.
                vms = null;
                lastLocationTime = null;
                thoriumService.setLocation((Vms) null);
                try {
                    thoriumService.updateLocation(null, true);
                } catch (ThoriumException e) {
                    AppLogger.errorWithStackTrace(TAG, "Error getting location", e);
                }
                break;

            case -8: {
                Vms newLocation = (Vms) message.getData().getParcelable("CM_SERVICE_NEW_LOCATION_AVAILABLE_DATA");
                if (newLocation != null) {
                    vms = newLocation;
                    lastLocationTime = vms.getDate();
                    thoriumService.setLocation(newLocation);
                    // Answer every client waiting for a location update.
                    Set<Messenger> waitingClients = new HashSet<>(pendingClients);
                    pendingClients.clear();
                    for (Messenger messenger : waitingClients) {
                        sendLocation(messenger, newLocation);
                    }
                }
                break;
            }

            case -7:
                handleStatusRefresh();
                break;

            case -6:
                resetConnectionState();
                break;

            case -5:
                processPendingRequests();
                break;

            case -2:
                handleTimerEvent(message.arg1);
                break;

            case 0:
                if (message.replyTo == null) {
                    break;
                }
                Messenger registerRelyTo = message.replyTo;
                int clientRegisterType = message.arg1;

                if (clientRegisterType == 0) {
                    registeredClients.add(registerRelyTo);
                } else {

                    if ((0x1 & clientRegisterType) > 0) {
                        clientMessenger2 = registerRelyTo;
                    }
                    if ((0x80 & clientRegisterType) > 0) {
                        clientMessenger3 = registerRelyTo;
                    }
                    if ((0x2 & clientRegisterType) > 0) {
                        formReplyTo = registerRelyTo;
                    }
                    if ((0x4 & clientRegisterType) > 0) {
                        clientType4Messenger = registerRelyTo;
                    }
                    if ((0x10 & clientRegisterType) > 0) {
                        fallbackMessenger = registerRelyTo;
                    }
                    if ((0x8 & clientRegisterType) > 0) {
                        clientType8Messenger = registerRelyTo;
                    }
                    if ((0x20 & clientRegisterType) > 0) {
                        clientType32Messenger = registerRelyTo;
                    }
                    if ((0x40 & clientRegisterType) > 0) {
                        dteReplyTo = registerRelyTo;
                    }
                    if ((0x100 & clientRegisterType) > 0) {
                        clientType256Messenger = registerRelyTo;
                    }
                    if ((0x200 & clientRegisterType) > 0) {
                        clientType512Messenger = registerRelyTo;
                    }
                    if ((0x400 & clientRegisterType) > 0) {
                        argosMessenger = registerRelyTo;
                    }
                    if ((0x800 & clientRegisterType) > 0) {
                        clientType2048Messenger = registerRelyTo;
                    }

                }
                break;

            case 1:
                if (message.replyTo != null) {
                    int clientDeregisterType = message.arg1;
                    Messenger deregisterReplyTo = message.replyTo;
                    if (clientDeregisterType == 0) {
                        registeredClients.remove(deregisterReplyTo);
                    } else {
                        if (((0x1 & clientDeregisterType) > 0) && clientMessenger2 != null
                                && clientMessenger2.equals(deregisterReplyTo)) {
                            clientMessenger2 = null;
                        }
                        if (((0x80 & clientDeregisterType) > 0) && clientMessenger3 != null && clientMessenger3.equals(deregisterReplyTo)) {
                            clientMessenger3 = null;
                        }
                        if (((0x2 & clientDeregisterType) > 0) && formReplyTo != null && formReplyTo.equals(deregisterReplyTo)) {
                            formReplyTo = null;
                        }
                        if (((0x40 & clientDeregisterType) > 0)) {
                            AppLogger.info(TAG, "CM_CLIENT_TYPE_MAP Deregister.");
                            if (dteReplyTo != null && dteReplyTo.equals(deregisterReplyTo)) {
                                dteReplyTo = null;
                            }
                        }
                        if (((0x4 & clientDeregisterType) > 0) && clientType4Messenger != null
                                && clientType4Messenger.equals(deregisterReplyTo)) {
                            clientType4Messenger = null;
                        }
                        if (((0x10 & clientDeregisterType) > 0) && fallbackMessenger != null && fallbackMessenger.equals(deregisterReplyTo)) {
                            fallbackMessenger = null;
                        }
                        if (((0x8 & clientDeregisterType) > 0) && clientType8Messenger != null && clientType8Messenger.equals(deregisterReplyTo)) {
                            clientType8Messenger = null;
                        }
                        if (((0x20 & clientDeregisterType) > 0) && clientType32Messenger != null &&
                                clientType32Messenger.equals(deregisterReplyTo)) {
                            clientType32Messenger = null;
                        }
                        if (((0x100 & clientDeregisterType) > 0) && clientType256Messenger != null
                                && clientType256Messenger.equals(deregisterReplyTo)) {
                            clientType256Messenger = null;
                        }
                        if (((0x200 & clientDeregisterType) > 0) && clientType512Messenger != null
                                && clientType512Messenger.equals(deregisterReplyTo)) {
                            clientType512Messenger = null;
                        }
                        if (((0x800 & clientDeregisterType) > 0) && clientType2048Messenger != null
                                && clientType2048Messenger.equals(deregisterReplyTo)) {
                            clientType2048Messenger = null;
                        }
                    }
                }
                break;

            case 2:
                try {
                    BluetoothDevice bluetoothDevice = (BluetoothDevice) message.obj;
                    connectionManager.saveMacAddress(bluetoothDevice);

                    if (BeaconPreferences.getBeaconType(this) == ModemType.TRITON) {
                        AppLogger.info(TAG, "Using Triton API");
                        thoriumService = new TritonThoriumService();
                    } else {
                        AppLogger.info(TAG, "Using TST/LEO API");
                        thoriumService = new TstThoriumService();
                    }

                    tryThoriumConnection(bluetoothDevice, message.replyTo);

                } catch (ClassCastException exception) {
                    AppLogger.errorWithStackTrace(TAG, "Object not a BluetoothDevice object in connect.", exception);
                }
                break;

            case 3:
                connectRequested = true;
                if (thoriumService.isConnected()) {
                    BluetoothDevice btDevice = thoriumService.getBluetoothDevice();
                    thoriumService.disconnect();
                    clearCurrentRequest();
                    connectionManager.clearMacAddress();
                    if (fallbackMessenger != null) {
                        Message replyMessage = Message.obtain(null, 1, 2, thoriumId);
                        try {
                            fallbackMessenger.send(replyMessage);
                            replyMessage = Message.obtain(null, 0, 3, 0, btDevice);
                            fallbackMessenger.send(replyMessage);
                        } catch (RemoteException exception) {
                            AppLogger.errorWithStackTrace(TAG, "Error replying to connect request.", exception);
                        }
                    }
                    if (message.replyTo != null && !message.replyTo.equals(fallbackMessenger)) {
                        Message replyMessage = Message.obtain(null, 1, 2, thoriumId);
                        try {
                            message.replyTo.send(replyMessage);
                            replyMessage = Message.obtain(null, 0, 3, 0, btDevice);
                            message.replyTo.send(replyMessage);
                        } catch (RemoteException exception) {
                            AppLogger.errorWithStackTrace(TAG, "Error replying to connect request.", exception);
                        }
                    }
                } else {
                    if (message.replyTo != null) {
                        Message replyMessage = Message.obtain(null, 1, 4, thoriumId);
                        try {
                            message.replyTo.send(replyMessage);
                        } catch (RemoteException exception) {
                            AppLogger.errorWithStackTrace(TAG, "Error replying to connect request.", exception);
                        }
                    }
                }
                break;

            case 5:
                if (message.replyTo != null && message.getData() != null && message.getData().containsKey("key_request_ids")) {
                    long[] requestIds = message.getData().getLongArray("key_request_ids");
                    if (requestIds != null && requestIds.length > 0) {
                        for (long requestId : requestIds) {
                            AppLogger.debug(TAG, "Getting status for request #" + requestId);

                            Cursor cursor = CmdbUtils.getRequest(this, requestId);

                            if ( cursor != null ) {
                                if ( cursor.moveToFirst() ) {
                                    AppLogger.debug(TAG, "Cursor: " + cursor.toString());
                                    Bundle bundle = new Bundle();

                                    int requestStatus = cursor.getInt(cursor.getColumnIndex("STATUS"));
                                    if ( requestStatus == 1 ) {
                                        bundle.putInt("key_request_status", 1);
                                    } else if ( requestStatus == 5 ) {
                                        bundle.putInt("key_request_status", 5);
                                    } else if ( requestStatus == 2 ) {
                                        bundle.putInt("key_request_status", 2);
                                        bundle.putInt("key_request_code", -1);
                                        bundle.putString("key_request_message", cursor.getString(cursor.getColumnIndex("MESSAGE")));
                                    } else if ( requestStatus == 4 ) {
                                        bundle.putInt("key_request_status", 4);
                                    } else {
                                        bundle.putInt("key_request_status", 0);
                                    }
                                    bundle.putLong("key_cm_id", cursor.getLong(cursor.getColumnIndex("_ID")));
                                    bundle.putLong("key_client_id", cursor.getLong(cursor.getColumnIndex("CLIENT_ID")));

                                    // The request type is held in the low 16 bits.
                                    int requestType = cursor.getInt(cursor.getColumnIndex("TYPE")) & 0xffff;

                                    if ( requestType == 18 ) {
                                        bundle.putInt("key_request_type", 18);
                                    }

                                    Message replyMessage = Message.obtain(null, 2);
                                    replyMessage.setData(bundle);
                                    try {
                                        message.replyTo.send(replyMessage);
                                    } catch ( RemoteException e) {
                                        AppLogger.errorWithStackTrace(TAG, "Error sending response to send email: ", e);
                                    }
                                }
                                cursor.close();
                            }
                        }
                    }
                }
                break;
            case 4:
                shutdownService();
                break;

            case -1:
                AppLogger.debug(TAG, "Process Thorium");
                processThorium();
                break;

            case 6:
                sendRegistration(message);
                break;

            case 7:
                sendTstStatus(message.replyTo);
                break;

            case 8:
                handleLocationRequest(message);
                break;

            case 9:
                sendEmail(message);
                break;

            case 10:
                handleWeatherRequest(message);
                break;

            case 11:
                handleStoreCommandResponse(message);
                break;

            case 12:
                AppLogger.debug(TAG, "CM_REQUEST_SEND_FILE");
                sendFile(message);
                break;

            case 13:
                if ( message.replyTo != null ) {
                    Cursor cursor = CmdbUtils.getTasksByType(this, 0);
                    if ( cursor != null ) {
                        if ( cursor.moveToFirst() ) {
                            long id;
                            long emailId;
                            while (!cursor.isAfterLast()) {
                                id = cursor.getLong(cursor.getColumnIndex("_ID"));
                                emailId = cursor.getLong(cursor.getColumnIndex("REF_ID"));
                                Cursor emailCursor = CmdbUtils.getEmail(this, emailId);
                                if ( emailCursor != null ) {
                                    try {
                                        if (emailCursor.moveToFirst()) {
                                            EmailMessage emailMessage = new EmailMessage();
                                            emailMessage.setToFromCsv(emailCursor.getString(emailCursor.getColumnIndex("EMAIL_TO")));
                                            emailMessage.setCcFromCsv(emailCursor.getString(emailCursor.getColumnIndex("CC")));
                                            emailMessage.setBody(emailCursor.getString(emailCursor.getColumnIndex("BODY")));
                                            emailMessage.setSubject(emailCursor.getString(emailCursor.getColumnIndex("SUBJECT")));
                                            emailMessage.setFrom(emailCursor.getString(emailCursor.getColumnIndex("EMAIL_FROM")));
                                            emailMessage.setDate(emailCursor.getLong(emailCursor.getColumnIndex("EMAIL_DATE")));

                                            Bundle bundle = emailMessage.toBundle();
                                            Message replyMessage = Message.obtain(null, 5);
                                            replyMessage.setData(bundle);

                                            try {
                                                message.replyTo.send(replyMessage);
                                                if ( !message.replyTo.equals(fallbackMessenger) ) {
                                                    CmdbUtils.deleteEmail(this, emailId);
                                                    CmdbUtils.deleteTask(this, id);
                                                } else {
                                                    // The fallback messenger gets only the first email, which is kept.
                                                    break;
                                                }
                                            } catch ( RemoteException e) {
                                                AppLogger.debug(TAG, "RemoteException sending message: " + e);
                                            }
                                        }
                                    } finally {
                                        // Must close cursor when done using it.
                                        if ( emailCursor != null )
                                            emailCursor.close();
                                    }
                                }
                                cursor.moveToNext();
                            }
                        }
                        cursor.close();
                    }
                }
                break;

            case 14:

                if ( message.replyTo != null ) {
                    Cursor cursor = CmdbUtils.getTasksByType(this, 1);
                    if ( cursor != null ) {
                        if ( cursor.moveToFirst() ) {
                            long id;
                            long weatherId;
                            while (!cursor.isAfterLast()) {
                                id = cursor.getLong(cursor.getColumnIndex("_ID"));
                                weatherId = cursor.getLong(cursor.getColumnIndex("REF_ID"));
                                Cursor weatherCursor = CmdbUtils.getWeatherMessage(this, weatherId);
                                if ( weatherCursor != null ) {
                                    try {
                                        if (weatherCursor.moveToFirst()) {
                                            Bundle bundle = new Bundle();
                                            bundle.putLong("key_weather_id", weatherCursor.getLong(weatherCursor.getColumnIndex("REQUEST_ID")));
                                            bundle.putString("key_weather_forecast", weatherCursor.getString(weatherCursor.getColumnIndex("FORECAST")));

                                            Message replyMessage = Message.obtain(null, 6);
                                            replyMessage.setData(bundle);

                                            try {
                                                message.replyTo.send(replyMessage);
                                                if ( !message.replyTo.equals(fallbackMessenger) ) {
                                                    CmdbUtils.deleteWeatherMessage(this, weatherId);
                                                    CmdbUtils.deleteTask(this, id);
                                                } else {
                                                    // The fallback messenger gets only the first report, which is kept.
                                                    break;
                                                }
                                            } catch ( RemoteException e) {
                                                AppLogger.debug(TAG, "RemoteException sending message: " + e);
                                            }
                                        }
                                    } finally {
                                        // Must close cursor when done using it.
                                        if ( weatherCursor != null ) {
                                            weatherCursor.close();
                                        }
                                    }
                                }
                                cursor.moveToNext();
                            }
                        }
                        cursor.close();
                    }
                }
                break;

            case 15:
                if ( message.getData() != null ) {
                    long thorCommId = message.getData().getLong("key_cm_id");
                    AppLogger.debug(TAG, "Request " + thorCommId + " cancelled.");
                    CmdbUtils.deleteAndProcessRequest(this, thorCommId);

                    if ( cmId == thorCommId ) {
                        AppLogger.debug(TAG, "Resetting current request.");
                        clearCurrentRequest();
                        try {
                            thoriumService.clearQueue();
                        } catch (ThoriumException e) {
                            AppLogger.error(TAG, "Error deleting sending message");
                        }
                    }
                }
                break;

            case 16:
                connectionManager.clearMacAddress();
                break;

            case 17: {

                Bundle bundle = message.getData();
                String error = "No filename provided for writing report.";
                int errorCode = -1;
                int status = 2;
                if (bundle != null) {
                    String path = message.getData().getString("key_file_local_path");
                    short client_id = message.getData().getShort("key_client_id");
                    if ((path != null) && (path.trim().length() > 0)) {
                        File diagFile = new File(path);

                        if ( diagFile.exists() ) {
                            error = null;
                            errorCode = 0;
                            int tries = 0;
                            int MAX_RETRIES = 3;
                            int WAIT_TIME_MS = 10000;
                            status = 1;
                            while ( tries < MAX_RETRIES ) {
                                try {
                                    String pingResult = thoriumService.getDtePingData(BeaconPreferences.getBeaconType(this));
                                    FileWriter fileWriter = new FileWriter(diagFile, true);
                                    if (!TextUtils.isEmpty(pingResult)) {
                                        fileWriter.write(pingResult);
                                    } else {
                                        fileWriter.write("Unable to get DTEPingAB data\n");
                                    }

                                    if ( thoriumService instanceof BaseThoriumService ) {
                                        BeaconApi beaconApi = ((BaseThoriumService)thoriumService).createApi();
                                        if ( beaconApi != null )
                                            beaconApi.writeLog(fileWriter);
                                    }

                                    PrintWriter pw = new PrintWriter(fileWriter);
                                    pw.write("\nPending Requests: " + CmdbUtils.countPendingTasks(this) + "\n");
                                    fileWriter.close();
                                    errorCode= 0;
                                    status = 1;
                                } catch ( IOException e ) {
                                    error = e.getMessage();
                                    status = 2;
                                    errorCode = -1;
                                } catch ( ThoriumException thorEx ) {
                                    error = thorEx.getMessage();
                                    status = 2;
                                    errorCode = -2; // Error running DTE Ping.
                                }

                                if (errorCode == 0) {
                                    break;
                                }

                                AppLogger.debug(TAG, "Retrying DTEPing (" + tries + ") due to error: " + error);

                                if (++tries < MAX_RETRIES) {
                                    try {
                                        // Retry in 10 seconds
                                        Thread.sleep(WAIT_TIME_MS);
                                    } catch (InterruptedException e) {
                                        break;
                                    }
                                }
                            }

                            if ( errorCode == -2 ) {
                                try {
                                    FileWriter fileWriter = new FileWriter(diagFile, true);
                                    PrintWriter printWriter = new PrintWriter(fileWriter);
                                    printWriter.append("Error running DTE Ping:\n\t" + error);
                                    printWriter.close();
                                } catch( IOException e ) {
                                    e.printStackTrace();
                                }
                            }

                            StringBuilder stringBuilder = new StringBuilder();
                            String line;

                            try {
                                BufferedReader br = new BufferedReader(new FileReader(diagFile));
                                do {
                                    line = br.readLine();
                                    if ( line != null ) {
                                        stringBuilder.append(line);
                                        stringBuilder.append("\n");
                                    }
                                } while ( line != null );
                                br.close();
                            } catch ( FileNotFoundException e ) {
                                stringBuilder.append("File does not exist!");
                            } catch ( IOException e ) {
                                stringBuilder.append("Error reading file: " + e);
                            }

                            if ( NetworkUtils.isNetworkAvailable(this) ) {
                                Log.d(TAG, "Sending diagnostic file by TCP");

                                boolean isDefaultDiagnostics = !stringBuilder.toString().startsWith("RunDiagnosticsLight");
                                int requestType = 1;
                                if ( !isDefaultDiagnostics )
                                    requestType = 13;

                                sendTextFile(client_id, requestType, isDefaultDiagnostics ? "RunDiagnostics.txt" : "RunDiagnosticsLight.txt", stringBuilder.toString());
                            } else if ( thoriumService.isConnected() ) {
                                int count = (stringBuilder.length() / 1500) + 1;
                                Log.d(TAG, "Sending diagnostic file by TST.  Count: " + count);
                                // The message count goes in the high 16 bits, the client id in the low ones.
                                int clientId = (count * 65536) + client_id;
                                CmdbUtils.addRequest(this, -1L, 13, stringBuilder.toString(), clientId);
                            }
                        } else {
                            errorCode = -1;
                            status = 2;
                        }
                    } else {
                        errorCode = -1;
                        error = "No filename provided for writing report.";
                        status = 2;
                    }
                }

                if (message.replyTo != null) {
                    try {
                        Message replyMessage = Message.obtain(null, 2);
                        Bundle replyData = new Bundle();
                        replyData.putInt("key_request_status", status);
                        replyData.putInt("key_request_code", errorCode);
                        replyData.putString("key_request_message", error);
                        replyMessage.setData(replyData);
                        message.replyTo.send(replyMessage);
                    } catch ( RemoteException e) {
                        AppLogger.errorWithStackTrace(TAG, "Error replying to run diagnostics: ", e);
                    }
                }
                break;
            }

            case 18:
                AppLogger.debug(TAG, "Case CM_REQUEST_SEND_FORM");
                sendForm(message);
                break;

            case 19:
                if (thoriumService != null) {
                    File commLogFile = new File(getFilesDir(), "Comm.log");
                    try {
                        thoriumService.startCommLogging(commLogFile);
                    } catch (IOException e) {
                        AppLogger.errorWithStackTrace(TAG, "Error starting comm logging: ", e);
                    }
                }
                break;

            case 20:
                if (thoriumService != null) {
                    thoriumService.stopCommLogging();
                }
                break;

            case 21:
                replyDownloadingStatus(message.replyTo);
                break;

            case 22:
                AppLogger.debug(TAG, "CM_REQUEST_GET_MARLIN_WEATHER_REPORTS");
                sendMarlinWeatherStatus(message.replyTo);
                break;

            case 23:
                if ( alertPending ) {
                    try {
                        thoriumService.requestAlert(FormType.ALERT, NetworkType.IRIDIUM);
                        alertPending = false;
                    } catch (ThoriumException e) {
                        e.printStackTrace();
                    }
                }
                break;

            case 24:
                if ( thoriumService != null ) {
                    try {
                        String securityCode = message.getData().getString("SECURITY_CODE");
                        Log.d(TAG, "SecurityCode:" + securityCode);

                        String pingResult = thoriumService.sendSecurityCode(securityCode);
                        BluetoothDevice btDevice = thoriumService.getBluetoothDevice();
                        thoriumService.disconnect();
                        clearCurrentRequest();
                        connectionManager.clearMacAddress();
                        if (fallbackMessenger != null) {
                            Message replyMessage = Message.obtain(null, 1, 2, thoriumId);
                            try {
                                fallbackMessenger.send(replyMessage);
                                replyMessage = Message.obtain(null, 0, 3, 0, btDevice);
                                fallbackMessenger.send(replyMessage);
                            } catch (RemoteException exception) {
                                AppLogger.errorWithStackTrace(TAG, "Error replying to connect request.", exception);
                            }
                        }
                        if (message.replyTo != null && !message.replyTo.equals(fallbackMessenger)) {
                            Message replyMessage = Message.obtain(null, 1, 2, thoriumId);
                            try {
                                message.replyTo.send(replyMessage);
                                replyMessage = Message.obtain(null, 0, 3, 0, btDevice);
                                message.replyTo.send(replyMessage);
                            } catch (RemoteException exception) {
                                AppLogger.errorWithStackTrace(TAG, "Error replying to connect request.", exception);
                            }
                        }

                        Log.d(TAG, "Response STOP:" + pingResult);
                        if (pingResult != null && pingResult.contains("OK")) {
                            Toast.makeText(getApplicationContext(), "Result OK", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getApplicationContext(), "Result NG", Toast.LENGTH_LONG).show();
                        }

                        thoriumService.disconnect();
                    } catch (ThoriumException e) {
                        e.printStackTrace();
                    }
                }
                break;

            case 25:
                Log.d(TAG, "Zone List Request:");
                handleSendZoneList(message);
                break;

            case 26:
                AppLogger.debug(TAG, "Crash report request");
                sendCrashReport(message);
                break;

            case 27:
                replyMailboxStatus(message.replyTo);
                break;

            case 28:
                sendConnectionState(message.arg1 == 1, message.arg2, message.replyTo);
                break;

            case 29:
                sendRepeatedPdrStatus(message.replyTo);
                break;

            case 30:
                AppLogger.debug(TAG, "Disabling BT...");

                bluetoothAdapter.disable();

                // We need to wait a while
                DelayHelper.sleepFromPreference(this, "timing_cmservice_bt_enable_key", 1000);
                AppLogger.debug(TAG, "Enabling BT...");
                bluetoothAdapter.enable();

                connectToDefaultDevice();
                break;

            case 31:
                handleGetRequestStatus(message);
                break;

            case 32:
                if (thoriumService != null) {
                    NetworkStatus state = thoriumService.getNetworkState();
                    sendGprsStatus(message.replyTo, state);
                }
                break;

            case 33: {
                ChannelCounters counters = null;
                if (thoriumService != null) {
                    try {
                        counters = thoriumService.getChannelCounters();
                    } catch (ThoriumException e) {
                        AppLogger.verbose(TAG, "Data consumption unavailable for this beacon");
                    }
                    sendDataCounter(message.replyTo, counters);
                }
                }
                break;

            case 34:
                sendThoriumXCompatibility(message.replyTo);
                break;

            case 35:
                sendIridiumStatus(message.replyTo);
                break;
            
            case 36:
                setBeaconType(message);
                break;

            case 37:
                AppLogger.debug(TAG, "CMService case CM_REQUEST_SEND_ALERT");
                sendAlert(message);
                break;

            case 38:
                handleFishRecommendationsRefresh(message);
                break;

            case 39:
                handleGetTritonParameterSettings(message);
                break;

            case 40:
                setParameterSettings(message);
                break;

            case 41:
                handleThailandFishingMessage(message);
                break;

            case 42:
                sendDteEvent(message);
                break;

            case 43:
                handleRetrieveConfigFile(message);
                break;

            case 44:
                handleArgosSyncAccount(message);
                break;

            case 45:
                handleArgosSyncTransmitters(message);
                break;

            case 46:
                replyMockServiceStatus(message);
                break;

            default:
                return false;
        }

        return true;
    }
}
