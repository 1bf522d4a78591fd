package com.belvaren.cm.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import androidx.annotation.H;
import androidx.annotation.Y;
import com.belvaren.cmdb.CmdbUtils;
import com.belvaren.message.FreeFormMessage;
import com.belvaren.message.RawMessage;
import com.belvaren.payload.CursorRecord;
import com.belvaren.preferences2.PreferenceManager2;
import com.belvaren.forms.FormProcessor;
import com.belvaren.log.AppLogger;
import com.belvaren.preferences.DeveloperModePreferences;
import com.belvaren.util.BeaconPreferences;
import com.belvaren.util.DelayHelper;
import com.belvaren.util.DemoMode;
import app.iridium.model.ModemType;
import app.iridium.model.impl.BinaryMessage;
import app.iridium.core.model.impl.ParameterSettings;
import app.iridium.core.service.ThoriumService;
import common.service.support.logging.ServiceLogger;
import fr.mellaren.thorium.exception.ThoriumException;
import fr.mellaren.thorium.services.impl.MockThoriumService;

/**
 * Runs the thorium loop on its handler. Each pass checks the Bluetooth link, dispatches at most
 * one pending request and reads incoming messages when the beacon TID is readable.
 */
public class CMService extends Service implements Runnable, Handler.Callback, LocationListener {

    private final static int MSG_SEND_COMMAND = 5;
    private final static int MODE_DEFAULT = 4;
    private final static String KEY_TRANSFER_ID = "cmservice_key_transfer_id";
    private final static String MAC_ADDR_KEY = "cmservice_key_mac_addr";
    private final static int MAX_DOWNLOAD_ATTEMPTS = 6;
    /**
     * Also the handler message code for a delayed transfer acknowledgment.
     */
    private final static int INVALID_ID = -2;
    private final static int TIMEOUT_MS = 30000;
    private final static int RETRY_LIMIT = 30;
    private final static String WAKE_LOCK_TAG = "KeepCMServiceWakeLock";
    static final String TAG;

    @Y
    private final static ServiceLogger lock;
    private final static int FLAG_ACTIVE = 0x1;
    private final static int FLAG_DOWNLOADING = 0x4;
    private final static int FLAG_RETRY = 0x10;
    /**
     * Handler for thorium commands
     */
    private volatile Handler handler;
    private BluetoothAdapter bluetoothAdapter;
    private int thoriumId;
    private ThoriumService thoriumService;
    private DeveloperModePreferences formSettings;
    Messenger clientType8Messenger;

    /**
     * A cmId of -1 means no request is in flight; processOutgoingMessages fills these fields from
     * the chosen request.
     */
    private long cmId = -1, clientId = -1;
    private long currentRefId = -1;
    private int currentRequestType = -1;
    private boolean alertShown = false;
    private boolean connectRequested = false;
    private FormProcessor currentForm;
    private int corruptionCheckCount = 0;

    /**
     * Sets a new beacon type taken from the message data and reinitializes the thorium service.
     */
   private void setBeaconType(@H Message msg) {

    AppLogger.info(TAG, "Set new beacon type");
    Bundle extras = msg.getData();
    if(extras != null) {
      ModemType bt = (ModemType)extras.getSerializable("key_beacon_type_management");
      // A missing bundle or beacon type changes nothing and leaves the thorium service as it is.
      if(bt != null) {
        BeaconPreferences.setBeaconType(this, bt);
        AppLogger.info(TAG, "Beacon type: " + bt.getName() + " replaced in preferences.");
        initThoriumService();
      }
    }
  }

  /**
   * <p>Sets the {@link ParameterSettings} carried in the message's "pdr_bundle" and replies to
   * {@code msg.replyTo} with whether the operation succeeded.</p>
   */
  private void setParameterSettings(Message msg) {
    // Without a thorium service the sender gets no reply at all.
    if (thoriumService != null) {
      long recordId = -1;
      try {
        Bundle extras = msg.getData();
        Bundle pdrBundle = extras.getParcelable("pdr_bundle");
        Bundle supportDataBundle = extras.getParcelable("other_bundle");
        ParameterSettings parameterSettings = null;
        if (pdrBundle != null) {

          // The nested bundle needs the class loader of ParameterSettings before unparcelling,
          // otherwise Android cannot resolve the class and the read fails.
          pdrBundle.setClassLoader(ParameterSettings.class.getClassLoader());
          parameterSettings = (ParameterSettings) pdrBundle.getParcelable("CM_SERVICE_TRITON_PARAMETER_SETTINGS");
        }

        if (parameterSettings == null) {
          throw new ThoriumException("No parameter settings to be set");
        }

        boolean tritionSettingsRetval = false;
        if (supportDataBundle != null) {
          recordId = CmdbUtils.insertRecord(this, supportDataBundle);
        }

        // Settings go to the thorium only after the support data was stored as a record. Without
        // "other_bundle" or after a failed insert, the reply is false and nothing reaches the
        // device. Status 1 marks success, 2 failure.
        if (recordId > 0) {
          AppLogger.info(TAG, "Setting new parameter settings to: " + parameterSettings.toString());
          tritionSettingsRetval = this.thoriumService.setParameterSettings(parameterSettings);
          if (tritionSettingsRetval) {
            CmdbUtils.updateRecordStatus(this, recordId, 1);
          } else {
            CmdbUtils.updateRecordStatus(this, recordId, 2);
          }
        }

        Bundle data = new Bundle();
        data.putBoolean("CM_KEY_SET_TRITON_PARAMETER_SETTINGS", tritionSettingsRetval);
        Message forwardMsg = new Message();
        forwardMsg.what = 20;
        forwardMsg.setData(data);
        // replyTo must be set; a NullPointerException here is not caught below.
        msg.replyTo.send(forwardMsg);
      } catch (ThoriumException | RemoteException e) {
        // An exception thrown before the send leaves the client without a reply; the record is
        // marked with status 2.
        CmdbUtils.updateRecordStatus(this, recordId, 2);
        AppLogger.errorWithStackTrace(TAG, "Error while setting parameterSettings", e);
      }
    }
  }


    /**
     * Advances the block status of the current transfer after a packet, then either waits for the
     * acknowledgment or queues the next packet.
     */
    private void processNextTransferPacket()
    {
        Cursor cursor = CmdbUtils.getTransfer(this, currentRefId);
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                int packetCount = cursor.getInt(cursor.getColumnIndex("PACKET_COUNT"));
                int packetsReceived = cursor.getInt(cursor.getColumnIndex("PACKETS_RECEIVED"));
                int currentBlock = cursor.getInt(cursor.getColumnIndex("CURRENT_BLOCK"));
                int currentBlockStatus = cursor.getInt(cursor.getColumnIndex("CURRENT_BLOCK_STATUS"));
                int transferId = cursor.getInt(cursor.getColumnIndex("TRANSFER_ID"));

                AppLogger.debug(TAG, "Processing transfer: " + transferId + " " + packetsReceived + " " +
                        currentBlock + " " + currentBlockStatus);

                // Status 5 means the block already awaits its acknowledgment, so no packet is
                // counted and the stored state stays unchanged.
                if (currentBlockStatus == 5)
                {
                    AppLogger.error(TAG, "In processNextTransferPacket while waiting for ACK!");
                    cursor.close();
                    return;
                }

                packetsReceived++;
                int newBlockStatus;
                // Each packet moves the block status one step: 0 to 1, 1 to 2, 2 to 3, 3 to 4, and
                // 4 or 6 to 5, which means waiting for the acknowledgment. Any other status is
                // kept as it is.
                switch (currentBlockStatus)
                {
                    case 0:
                        newBlockStatus = 1;
                        break;

                    case 1:
                        newBlockStatus = 2;
                        break;

                    case 2:
                        newBlockStatus = 3;
                        break;

                    case 3:
                        newBlockStatus = 4;
                        break;

                    case 4:
                    case 6:
                        newBlockStatus = 5;
                        break;

                    default:
                        newBlockStatus = currentBlockStatus;
                        break;
                }

                // Reaching the last packet forces status 5 whatever the step count. With
                // PACKET_COUNT 3 and status 0, three calls give statuses 1, 2 and then 5.
                if ((packetsReceived == packetCount))
                {
                    newBlockStatus = 5;
                }

                // The new count and status are stored before the acknowledgment branch, so status
                // 5 is already recorded when the ack is handled or the delayed message fires.
                CmdbUtils.updateTransfer(this, currentRefId, packetsReceived, 0, currentBlock, newBlockStatus);

                if (newBlockStatus == 5)
                {
                    if (packetCount == 1)
                    {
                        // Only one packet: acknowledge right away
                        AppLogger.debug(TAG, "Single-packet freeform, acknowledge");
                        // The cursor is closed before handleTransferAck runs.
                        cursor.close();
                        handleTransferAck((short) transferId, null);
                    }
                    else
                    {
                        // Acknowledge after a delay
                        Message msg = handler.obtainMessage(INVALID_ID, transferId, 0, null);
                        handler.sendMessageDelayed(msg, 1800000);
                    }
                }
                else
                {
                    // Keep processing
                    CmdbUtils.updateRequestState(this, 0, INVALID_ID, currentRefId);
                    CmdbUtils.requeueRequest(this, cmId);
                }
            }

            cursor.close();
        }
    }
    /**
     * Takes the next pending request and dispatches it according to its request type.
     */
    private synchronized void processOutgoingMessages()
    {

        // The method is synchronized so only one caller at a time changes cmId, currentRefId and
        // clientId.
        AppLogger.info(TAG, "processOutgoingMessages");

        if(thoriumService.isAvailable()) {
            // Once the device is available, the outstanding connect request and its dialog are
            // finished.
            connectRequested = false;
            dismissDialog();
            if(!processOutgoingMessage()) {
                return;
            }
        } else {
            AppLogger.debug(TAG, "The thorium is unavailable...", true);

            // Account details are read only when a connection was asked for and no alert is
            // showing yet.
            if(!alertShown && connectRequested) {
                Cursor c = CmdbUtils.getAccountCursor(this);
                if(c != null && c.moveToFirst()) {
                    readAccountCursor(c);
                }
            }

            // if there is a current request in progress just skip the rest
            if (cmId != -1) {
                AppLogger.debug(TAG, "There is a pending send, don't handle any other requests.", true);
                return;
            }
        }

        Cursor requestCursor = null;

        try
        {
            CursorRecord record = getNextPendingRequest();
            requestCursor = record.getCursor();

            AppLogger.debug(TAG, "CMService Pending Request Count : " + requestCursor.getCount(), true);

            // Non-negative request types keep only their low 16 bits, so 0x10002 & 0xFFFF = 2
            // dispatches as a weather request. Negative internal types skip the mask, because -2 &
            // 0xFFFF would become 65534 and match no case.
            int mask = 0xFFFF;

            // Without a registration no message can be built, so return; the finally block still
            // closes the cursor.
            if (record.getRegistration() == null)
            {
                return;
            }

            if (!requestCursor.isAfterLast())
            {
                currentRefId = requestCursor.getLong(requestCursor.getColumnIndex("REF_ID"));
                cmId = requestCursor.getLong(requestCursor.getColumnIndex("_ID"));
                clientId = requestCursor.getLong(requestCursor.getColumnIndex("CLIENT_ID"));

                AppLogger.debug(TAG, "CMService cursor.isAfterLast : " + cmId, true);
                AppLogger.debug(TAG, "CurrentRequestType & Mask:" + (currentRequestType & mask), true);

                int requestType;
                if (currentRequestType > -1)
                {
                    requestType = currentRequestType & mask;
                }
                else
                {
                    requestType = currentRequestType;
                }

                switch (requestType)
                {
                    case -5:
                    case -3:
                        if (thoriumId != -1)
                        {
                            sendAck(record.getRegistration());
                        }
                        else
                        {
                            clearCurrentRequest();
                        }
                        break;

                    case -2:
                        if (!sendTransferPacket(currentRefId, record.getRegistration()))
                        {
                            clearCurrentRequest();
                        }
                        break;

                    case 2:
                        AppLogger.debug(TAG, "case CMConstants.CM_REQUEST_TYPE_WEATHER");

                        if (!sendWeatherRequest(currentRefId, record.getRegistration()))
                        {
                            clearCurrentRequest();
                        }
                        break;

                    case 1:
                        AppLogger.debug(TAG, "case CMConstants.CM_REQUEST_TYPE_REGISTER");

                        if (!sendRegistration(currentRefId, record.getRegistration()))
                        {
                            clearCurrentRequest();
                        }
                        break;

                    case 0:
                        AppLogger.debug(TAG, "case CMConstants.CM_REQUEST_TYPE_EMAIL");

                        if (!sendEmail(currentRefId, record.getRegistration()))
                        {
                            clearCurrentRequest();
                        }
                        break;

                    case 3:
                        AppLogger.debug(TAG, "case CMConstants.CM_REQUEST_TYPE_SEND_FILE");

                        if (!sendFile(cmId, currentRefId, record.getRegistration()))
                        {
                            clearCurrentRequest();
                        }

                        break;

                    case 4:
                    {
                        int maxSize = 2020;
                        byte[] test = new byte[maxSize];
                        // The loop writes two bytes per step, so maxSize must stay even or
                        // test[i+1] runs past the array. Each pair holds i as a big-endian 16-bit
                        // value: i = 258 gives 0x01, 0x02.
                        for (int i = 0; i < maxSize; i += 2)
                        {
                            test[i] = (byte) (i / 256);
                            test[i+1] = (byte) (i % 256);
                        }

                        FreeFormMessage freeForm = new RawMessage(test, true);

                        BinaryMessage msg = new BinaryMessage(BeaconPreferences.getBeaconType(this), record.getRegistration());
                        msg.setPayload(freeForm.getBytes());

                        try
                        {
                            thoriumService.prepare();
                            if (thoriumService.send(msg)) {
                                AppLogger.debug(TAG, "Sent test message: " + test.length);
                            } else {
                                AppLogger.error(TAG, "Error sending test message");
                                clearCurrentRequest();
                            }
                        }
                        catch (ThoriumException e)
                        {
                            AppLogger.errorWithStackTrace(TAG, "Error sending test message (" + test.length + "): ", e);
                            clearCurrentRequest();
                        }
                    }
                        break;

                    case 5:
                    case 17:
                        // Completion is reported to the client and the request completed only on
                        // success, but the current request is cleared either way.
                        if (processFileTransfer(cmId, currentRefId, requestType))
                        {
                            if (clientType8Messenger != null)
                            {
                                Message msg = Message.obtain(null, 2);
                                Bundle data = new Bundle();
                                data.putInt("key_request_status", 1);
                                data.putLong("key_cm_id", cmId);
                                data.putLong("key_client_id", clientId);
                                msg.setData(data);
                                try
                                {
                                    clientType8Messenger.send(msg);
                                }
                                catch (RemoteException e)
                                {
                                    AppLogger.errorWithStackTrace(TAG, "Error reporting file transfer completion to MM: ", e);
                                }
                            }
                            CmdbUtils.completeRequest(this, cmId);
                        }
                        clearCurrentRequest();
                        break;

                    case -4:
                        AppLogger.debug(TAG, "case CMConstants.CMSERVICE_REQUEST_TYPE_MM_RESPONSE");

                        String content = requestCursor.getString(requestCursor.getColumnIndex("MESSAGE"));
                        if (!sendMmResponse(content, record.getRegistration()))
                            clearCurrentRequest();
                        break;

                    case 6:
                        AppLogger.debug(TAG, "case CMConstants.CM_REQUEST_TYPE_FORM");

                        if (!sendForm(currentRefId, record.getRegistration()))
                        {
                            clearCurrentRequest();
                            // A failed form send also drops the form held in currentForm.
                            currentForm = null;
                        }
                        break;


                    case 16:
                        AppLogger.debug(TAG, "case CMConstants.CM_REQUEST_TYPE_REGISTER_INTERNET");

                        // The result is not checked; the request is always cleared after this
                        // attempt.
                        sendRegistrationByInternet();
                        clearCurrentRequest();
                        break;

                    case 12:
                    case 11:
                        AppLogger.debug(TAG, "case CMConstants.CM_REQUEST_TYPE_SEND_TCPIP_CONFIG OR CMConstants.CM_REQUEST_TYPE_SEND_FORM_CONFIG");

                        if (!sendConfig(record.getRegistration()))
                        {
                            clearCurrentRequest();
                        }
                        break;

                    case 13:
                    case 15:
                        AppLogger.debug(TAG, "case CMConstants.CM_REQUEST_TYPE_SEND_DIAGNOSTIC_RESULT OR CMConstants.CM_REQUEST_TYPE_SEND_CRASH_REPORT");

                        if (!sendReport(record.getRegistration()))
                        {
                            clearCurrentRequest();
                        }
                        break;

                    case 14:
                        AppLogger.debug(TAG, "Zone List code here");

                        if (!sendZoneList(currentRefId, record.getRegistration()))
                        {
                            AppLogger.debug(TAG, "Zone List processAndSendZoneList");

                            clearCurrentRequest();
                        }
                        break;

                    case 18:
                        if (!sendRequestMessage(currentRefId, record.getRegistration()))
                            clearCurrentRequest();
                        break;
                    case 21:
                        if (!syncArgosAccount(currentRefId, record.getRegistration()))
                            clearCurrentRequest();
                        break;
                    case 22:
                        if (!sendArgosSyncRequest(currentRefId, record.getRegistration()))
                            clearCurrentRequest();
                        break;
                    case 19:
                        if (!sendFishRecommendation())
                        {
                            AppLogger.debug(TAG, "Zone List processAndSendZoneList");
                            clearCurrentRequest();
                        }
                        break;
                    case 20:
                        if (!sendConfigFileMessage(cmId, currentRefId))
                            clearCurrentRequest();
                        break;
                    default:
                        break;
                }
            }
            else
            {
                AppLogger.debug(TAG, "No request to process");
            }
        }
        finally
        {
            // Closing here covers every exit, including the early return and exceptions thrown by
            // the senders.
            if (requestCursor != null)
            {
                requestCursor.close();
            }
        }
    }


    /**
     * Checks the thorium Bluetooth connection, processes outgoing and incoming messages and
     * reschedules the next run.
     */
    private void processThorium() {
        // Demo mode only keeps the loop scheduled and skips all Bluetooth and message work.
        if(DemoMode.isActive(getBaseContext())) {
            scheduleThoriumMessage();
            return;
        } else {
            sendBroadcast(new Intent("curacao_over_limit"));
        }

        AppLogger.debug(TAG, "CMService In Process Thorium: ");
        if(bluetoothAdapter != null) {
            AppLogger.debug(TAG, "bt adapter 1 " + bluetoothAdapter.isEnabled());
        }
        // Check if thorium bt is connected
        boolean btEnabled = thoriumService.isConnected(false);

        // Check if possible to initiate connection
        if(bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {

            AppLogger.debug(TAG, "CMService adapter.isEnabled(): " + bluetoothAdapter.isEnabled());

            if(!btEnabled) {
                AppLogger.info(TAG, "Thorium BT status: DISCONNECTED");

                // Connect to the cached device
                BluetoothDevice cache = getSavedDevice();
                if(cache != null) {
                    try {
                        AppLogger.info(TAG, "Connecting to cache device");
                        tryThoriumConnection(cache, null);
                    } catch(IllegalArgumentException e) {
                        AppLogger.errorWithStackTrace(TAG, "Bad device MAC address: " + cache.getAddress(), e);
                    }
                }
            } else {
                AppLogger.info(TAG, "Thorium BT status: CONNECTED");
            }

            PreferenceManager2.getInstance(this)
                    .setBluetoothConnected(btEnabled);
        } else if(bluetoothAdapter == null && thoriumService instanceof MockThoriumService) {

            // No bluetooth and a mock thorium: espresso testing on an emulator
            AppLogger.debug(TAG, "No Bluetooth. Espresso testing on emulator");

            PreferenceManager2.getInstance(this)
                    .setBluetoothConnected(btEnabled);
        }
        else
        {
            AppLogger.debug(TAG, "Bluetooth OFF");

            PreferenceManager2.getInstance(this)
                    .setBluetoothConnected(false);
        }

        AppLogger.debug(TAG, "CMService In Process Thorium After Bluetoothcheck");

        DelayHelper.sleepFromPreference(this, "timing_cmservice_key", 500);

        AppLogger.debug(TAG, "CMService processOutgoingMessages ", true);
        processOutgoingMessages();

        // Process incoming messages if the beacon TID can be read
        DelayHelper.sleepFromPreference(this, "timing_cmservice_key", 500);
        boolean apiStatus;
        try {
            int tid = thoriumService.getTid();
            // A TID above zero counts as readable; zero, a negative value or an exception skips
            // incoming processing.
            apiStatus = tid > 0 ? true : false;
        } catch(ThoriumException e) {
            apiStatus = false;
            AppLogger.error(TAG, "Cannot read TID from beacon.");
        }

        AppLogger.info(TAG, "Thorium API status: " + (apiStatus ? "READABLE" : "UNREADABLE"));

        if (apiStatus)
        {
            DelayHelper.sleepFromPreference(this, "timing_cmservice_key", 500);
            processIncomingMessages();
        }

        // Reschedule Thorium handler if there is a handler reference.
        if(handler != null) {
            scheduleThoriumMessage();
            if(formSettings.isAutomaticBtReconnection()){
                // The check runs on the pass where the counter has reached 4, then the counter
                // restarts at 1, so the first check happens on the fifth pass and later ones on
                // every fourth pass.
                if(corruptionCheckCount >= 4){
                    corruptionCheckCount = 0;
                    boolean isCurrupted = thoriumService.isBluetoothCorrupted();
                    if(isCurrupted) {
                        // Message 30 asks the handler to turn Bluetooth off and on again, as the
                        // log line records.
                        handler.sendEmptyMessage(30);
                        AppLogger.debug(TAG, "Process thorium REQUEST DISABLE ENABLE BT sent -> BT was corrupted");
                    } else {
                        AppLogger.debug(TAG, "BT not corrupted");
                    }
                }
                corruptionCheckCount++;
            }
        }
    }
}
