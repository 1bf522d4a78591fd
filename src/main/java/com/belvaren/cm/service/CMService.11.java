package com.belvaren.cm.service;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.database.Cursor;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Y;

import app.iridium.model.ConnectionMode;
import app.iridium.model.NetworkType;
import app.iridium.model.impl.ChannelCounters;
import app.iridium.model.impl.NetworkStatus;
import app.iridium.sdk.service.ThoriumService;

import com.obvavik.utils.WebServiceHttpResponseException;
import com.belvaren.AppSettings;
import com.belvaren.argos.model.ArgosRecordBase;
import com.belvaren.argos.model.ArgosSyncAccount;
import com.belvaren.argos.model.ArgosTransmitter;
import com.belvaren.argos.model.ArgosTransmitterList;
import com.belvaren.argos.model.BaseEntity;
import com.belvaren.argos.model.TimeRange;
import com.belvaren.cmdb.CmdbUtils;
import com.belvaren.service2.ThoriumXManager;
import com.belvaren.log.AppLogger;
import com.belvaren.map.argos.data.ArgosProviderDao;
import com.belvaren.map.argos.util.ArgosSyncException;
import com.belvaren.util.ActivationUtils;
import com.belvaren.util.DialogUtils;
import com.belvaren.webservice.ThoriumClient;
import com.belvaren.api.response.BaseResponse;
import com.belvaren.api.response.ContentResponse;
import com.belvaren_marlin.R;

import fr.mellaren.thorium.exception.ThoriumException;
import fr.mellaren.thorium.services.impl.LeoTstServiceImpl;
import fr.mellaren.thorium.services.impl.TritonServiceImpl;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.json.JSONException;

public class CMService extends Service implements Runnable, Handler.Callback, LocationListener {

    private static final short CODE_ID = 1963;

    static final String TAG;

    private static final String MAC_ADDR_KEY = "cmservice_key_mac_addr";
    private static final String KEY_TRANSFER_ID = "cmservice_key_transfer_id";
    private static final String WAKE_LOCK_TAG = "KeepCMServiceWakeLock";
    private static final int TIMEOUT_MS = 30 * 1000;

    // 30 minutes
    private static final long REFRESH_INTERVAL_MS = 30 * 60 * 1000;

    @Y
    private static final b.v.a.a.a_2 sharedState;

    Messenger fallbackMessenger;

    private Messenger argosMessenger;

    private ServicePreferences connectionManager;
    private volatile Handler handler;
    private ThoriumService thoriumService;

    private int thoriumId;

    String currentFormName;

    private void retryThoriumConnection(BluetoothDevice device, Messenger messenger, int attempt, boolean useRetryApi) {
        AppLogger.warning(TAG, "retryThoriumConnection try #" + attempt + " " + useRetryApi);
        // The reported try number is 1-based, so attempt 0 is shown as 1.
        sendConnectionUpdate(messenger, 6, -1, attempt + 1);

        if (device == null) {
            AppLogger.error(TAG, "Thorium connection failure no device?");
            // wipe out the MAC address and disconnect as though it had never been connected
            connectionManager.clearMacAddress();
            thoriumService.disconnect();
            Message msg1 = Message.obtain(null, 1, 1, -1);
            Message msg2 = Message.obtain(null, 0, 3, 0, device);
            if (messenger != null) {
                try {
                    messenger.send(msg1);
                    messenger.send(msg2);
                } catch (RemoteException e) {
                    AppLogger.errorWithStackTrace(TAG, "Remote error sending update: ", e);
                }
            }
            if (fallbackMessenger != null && !fallbackMessenger.equals(messenger)) {
                try {
                    // A fresh copy is sent because the Message already handed to the primary
                    // messenger must not be delivered a second time. The equals check stops the
                    // same client from receiving the update twice.
                    fallbackMessenger.send(Message.obtain(msg1));
                    fallbackMessenger.send(Message.obtain(msg2));
                } catch (RemoteException e) {
                    AppLogger.errorWithStackTrace(TAG, "Remote error sending update: ", e);
                }
            }
            return;
        }
        try {
            registerMessageListener(messenger);
            // We were able to connect to the device
            thoriumId = thoriumService.getTerminalId();
            clearServiceListener();
            // The -213 check applies only to the LEO/TST service. In that case nothing is recorded
            // for the device and no status message goes out; only the finally block runs.
            if ((thoriumService instanceof LeoTstServiceImpl) && thoriumId == -213) {
                // terminal id -213 on this API: no connection status is sent
            } else {
                getSharedPreferences("cmservice_prefs",
                        AppSettings.SHARED_PREFS_MODE).edit().putBoolean(device.getAddress(), true).apply();
                updateRegionFromVmsYear();
                // On success arg1 is 0 and arg2 carries the terminal id. The failure paths send
                // arg2 as -1.
                Message msg = Message.obtain(null, 1, 0, thoriumId);
                if (messenger != null) {
                    messenger.send(msg);
                }
                if (fallbackMessenger != null && !fallbackMessenger.equals(messenger)) {
                    fallbackMessenger.send(Message.obtain(msg));
                }
            }
        } catch (ThoriumException e) {
            AppLogger.errorWithStackTrace(TAG, "retryThoriumConnection: Caught ThoriumException. Try #" + (attempt + 1), e);
            // Only a failure with attempt below 1 is rescheduled on the handler after 1000 ms
            // instead of being reported. The return skips the failure messages, but the finally
            // block still clears the listener.
            if (attempt < 1) {
                // Retry once before giving up on this API
                AppLogger.info(TAG, "Retry in 1s");
                handler.postDelayed(new MessengerIndexedRunnable(this, messenger, attempt, useRetryApi), 1000);
                return;
            }

            // Switching APIs happens only on a first-path call (useRetryApi false) and only before
            // registration is complete. The nested call passes true, so a failure on the second
            // API falls through to the final failure report instead of switching back.
            if (!useRetryApi && !DialogUtils.isRegistrationComplete(this)) {
                String apiName;
                // Captured before tryThoriumConnection runs, so the update sent next names the API
                // that just failed.
                boolean isTriton = (thoriumService instanceof TritonServiceImpl);
                if (isTriton) {
                    apiName = "TRITON";
                } else {
                    apiName = "LEO/TST";
                }
                AppLogger.info(TAG, "Tried to connect to device using " + apiName + " API. " +
                        "Now attempting to connect to Thorium using the other API");
                tryThoriumConnection(device, messenger, true);
                sendConnectionUpdate(messenger, 7, -1, isTriton);
                return;
            }
            AppLogger.error(TAG, "Thorium connection failed!: " + e);
            int status;
            // A device whose address connectionManager already holds keeps its MAC address and
            // reports status 3. An unknown device has its MAC cleared and reports status 1. Either
            // way the client also gets the what=0, arg1=3 message carrying the device.
            if (connectionManager.hasKey(device.getAddress())) {
                status = 3;
            } else {
                // wipe out the MAC address and disconnect as though it had never been connected
                connectionManager.clearMacAddress();
                status = 1;
            }
            thoriumService.disconnect();
            Message msg1 = Message.obtain(null, 1, status, -1);
            Message msg2 = Message.obtain(null, 0, 3, 0, device);
            if (messenger != null) {
                try {
                    messenger.send(msg1);
                    messenger.send(msg2);
                } catch (RemoteException e1) {
                    AppLogger.errorWithStackTrace(TAG, "Remote error sending update: ", e1);
                }
            }
            if (fallbackMessenger != null && !fallbackMessenger.equals(messenger)) {
                try {
                    fallbackMessenger.send(Message.obtain(msg1));
                    fallbackMessenger.send(Message.obtain(msg2));
                } catch (RemoteException e1) {
                    AppLogger.errorWithStackTrace(TAG, "Remote error sending update: ", e1);
                }
            }
        } catch (RemoteException e) {
            AppLogger.errorWithStackTrace(TAG, "Remote error sending update: ", e);
        } finally {
            clearServiceListener();
        }
    }

    private void syncArgosTransmitters2(@NonNull String transmittersResponse) {
        ArgosSyncAccount argosSyncRecord = null;
        try {
            ArgosTransmitterList transmittersList = new ArgosTransmitterList(this, transmittersResponse);
            BaseEntity account = ArgosProviderDao.getAccountByUsername(this, transmittersList.getMessage());
            // Failures here come before a sync record is found, so nothing is saved and the UI is
            // never notified. Only ArgosSyncException is caught; any other exception leaves the
            // method.
            if (account == null) {
                AppLogger.error(TAG, "Cannot process ARGOS transmitters list response. Unknown username:" + transmittersList.getMessage());
                throw new ArgosSyncException(getString(R.string.argos_sync_error_message_bad_format_transmitters_response_unknown_username));
            }
            argosSyncRecord = ArgosProviderDao.getPendingSyncRecordByAccount(this, account.getId());
            if (argosSyncRecord == null) {
                AppLogger.error(TAG, "Cannot process ARGOS transmitters list response. Unknown sync request.");
                throw new ArgosSyncException(getString(R.string.argos_sync_error_message_bad_format_transmitters_response_unknown_sync_request));
            }
            String status = transmittersList.getResponseCode();
            // The response code is compared as a string. Only "200" continues, and "401" gets its
            // own unauthorized message.
            if (!status.equals("200")) {
                AppLogger.error(TAG, "Cannot process ARGOS transmitters list response. Received status:" + status);
                if (status.equals("401")) {
                    throw new ArgosSyncException(getString(R.string.argos_sync_error_message_bad_transmitters_response_received_unauthorized));
                } else {
                    throw new ArgosSyncException(getString(R.string.argos_sync_error_message_bad_transmitters_response_received_status) + status);
                }
            }
            ArrayList<ArgosTransmitter> transmittersToDelete = ArgosProviderDao.getTransmittersByAccount(this, account.getId());
            List<ArgosTransmitter> transmittersCollection = transmittersList.getTransmitters();
            for (ArgosTransmitter t : transmittersToDelete) {
                // Membership uses ArgosTransmitter.equals. A stored transmitter missing from the
                // response first loses its links, and the row itself is deleted only when
                // getLinksByTransmitter then returns none.
                if (!transmittersCollection.contains(t)) {
                    // deleting transmitter
                    AppLogger.info(TAG, "Delete account transmitter of transmitter id: " + t.getId());
                    ArgosProviderDao.deleteLinksByTransmitter(this, t.getId());
                    if (ArgosProviderDao.getLinksByTransmitter(this, t.getId()).size() == 0) {
                        ArgosProviderDao.deleteTransmitter(this, t.getId());
                    }
                }
            }

            // Inserting new transmitters
            for (ArgosTransmitter transmitter : transmittersCollection) {
                // Existing transmitters are matched by identifier and reused, and the account link
                // is saved for them as well as for new ones.
                BaseEntity tRecord = ArgosProviderDao.getTransmitterByIdentifier(this, transmitter.getTransmitterId());
                if (tRecord != null) {
                    // transmitter already in the database. Nothing to do
                    AppLogger.debug(TAG, "Transmitter " + transmitter.getTransmitterId() + " already present");
                } else {
                    // inserting new transmitter record
                    tRecord = ArgosProviderDao.insertTransmitter(this, transmitter);
                    if (tRecord == null) {
                        AppLogger.error(TAG, "Error while inserting transmitter");
                        // Throwing here stops the loop. Deletions and inserts already made stay in
                        // place, and the sync record is saved with status 2.
                        throw new ArgosSyncException(getString(R.string.argos_sync_error_message_while_inserting_transmitter));
                    }
                }
                BaseEntity accountTransmitterRecord = ArgosProviderDao.saveAccountTransmitter(this, new TimeRange(account.getId(), tRecord.getId()));
                if (accountTransmitterRecord == null) {
                    // account transmitter record not inserted
                    AppLogger.error(TAG, "Error while inserting account transmitter");
                    throw new ArgosSyncException(getString(R.string.argos_sync_error_message_while_inserting_account_transmitter));
                }
            }
            // update the sync record
            argosSyncRecord.setEndDate(new Date());
            argosSyncRecord.setElapsedMs(transmittersList.getTotalLength());
            argosSyncRecord.setMessage(status);
            // Status 1 marks a completed sync and status 2 a failed one. In both cases the saved
            // record is what gets sent to argosMessenger.
            argosSyncRecord.setStatus(1);
            argosSyncRecord = ArgosProviderDao.saveSyncRecord(this, argosSyncRecord);
        } catch (ArgosSyncException e) {
            if (argosSyncRecord != null) {
                argosSyncRecord.setEndDate(new Date());
                argosSyncRecord.setStatus(2);
                argosSyncRecord.setMessage(e.getDetails());
                ArgosProviderDao.saveSyncRecord(this, argosSyncRecord);
            }
        }

        // send response to UI thread
        if (argosMessenger != null && argosSyncRecord != null) {
            Bundle data = new Bundle();
            data.putParcelable("key_argos_sync_account_parcelable", argosSyncRecord);
            Message msg = Message.obtain(null, 22);
            msg.setData(data);
            try {
                argosMessenger.send(msg);
            } catch (RemoteException e) {
                // Cannot send message to the activity
                AppLogger.debug(TAG, "Error sending Argos get transmitters status update : " + e);
            }
        }
    }

    private void sendThoriumXCompatibility(Messenger messenger) {
        try {
            // Nothing is sent unless the device is an IX model and the service is a
            // ThoriumXManager, so clients must not wait for message 16 otherwise.
            if (DialogUtils.isIxModel() && thoriumService instanceof ThoriumXManager) {
                boolean transceiver = ((ThoriumXManager) thoriumService).isEnabled();
                Bundle data = new Bundle();
                data.putBoolean("key_thorium_x_compatibility", transceiver);
                // The service version is reported as the fixed value 10.
                data.putInt("key_thorium_x_current_service_version", 10);
                Message msg = new Message();
                msg.what = 16;
                msg.setData(data);
                messenger.send(msg);
            }
        } catch (RemoteException e) {
            AppLogger.errorWithStackTrace(TAG, e.getMessage(), e);
        }
    }

    private void sendGprsStatus(Messenger messenger, NetworkStatus.NetworkState gprsStatus) {
        Message message;
        Bundle args;
        try {
            // A RemoteException means the client is gone. It is only logged, and the status is not
            // resent.
            message = Message.obtain(null, 14);
            args = new Bundle();
            args.putSerializable("key_gprs_status", gprsStatus);
            message.setData(args);
            messenger.send(message);
        } catch (RemoteException e) {
            AppLogger.debug(TAG, "RemoteException sending gprs status to client: " + e);
        }
    }

    private void sendDataCounter(Messenger messenger, ChannelCounters counters) {
        Message message;
        Bundle args;
        try {
            // Same delivery rule as the gprs status: one attempt, and failures are only logged.
            message = Message.obtain(null, 15);
            args = new Bundle();
            args.putParcelable("key_data_counter", counters);
            message.setData(args);
            messenger.send(message);
        } catch (RemoteException e) {
            AppLogger.debug(TAG, "RemoteException sending data counter to client: " + e);
        }
    }

    @Nullable
    private NetworkType resolveChannelType(long cid, int utype, long oid) {
        // parse message type
        if (utype > -1) {
            // Non-negative types keep only their low 16 bits, so 65541 (0x10005) is treated as 5
            // and resolves to INTERNET. Negative types skip the mask so the -5 to -2 cases can
            // still match.
            utype &= 0xFFFF;
        }

        // init context
        NetworkType type = null;
        Cursor cursor = null;
        try {
            // set the type; some types read their channel from their own database row
            switch (utype) {
                case -5:
                    type = NetworkType.CELLULAR;
                    break;
                case -4:
                    type = NetworkType.IRIDIUM;
                    break;
                case -3:
                    type = NetworkType.IRIDIUM;
                    break;
                case -2:
                    cursor = CmdbUtils.getTransfer(this, oid);
                    break;
                case 0:
                    cursor = CmdbUtils.getEmail(this, oid);
                    break;
                case 1:
                    type = NetworkType.IRIDIUM;
                    break;
                case 2:
                    cursor = CmdbUtils.getWeatherRequest(this, oid);
                    break;
                case 3:
                    cursor = CmdbUtils.getFile(this, oid);
                    break;
                case 4:
                    type = NetworkType.IRIDIUM;
                    break;
                case 5:
                case 17:
                    return NetworkType.INTERNET;
                case 6:
                    cursor = CmdbUtils.getForm(this, oid);
                    break;
                case 11:
                case 12:
                case 13:
                case 15:
                    type = NetworkType.ANY;
                    break;
                case 14:
                    type = NetworkType.IRIDIUM;
                    break;
                case 16:
                    type = NetworkType.INTERNET;
                    break;
                case 18:
                    type = NetworkType.IRIDIUM;
                    break;
                case 19:
                    type = NetworkType.IRIDIUM;
                    break;
                case 20:
                    type = NetworkType.IRIDIUM;
                    break;
                case 21:
                    type = ArgosProviderDao.getSyncChannel(this, oid);
                    break;
                case 22:
                    type = ArgosProviderDao.getLatestSyncLogChannel(this, oid);
                    break;
                default:
                    break;
            }

            // cursor
            if (cursor != null && cursor.moveToFirst()) {
                // get the strategy type
                int strategyCol = cursor.getColumnIndex("CHANNEL_STRATEGY_TYPE");
                if (strategyCol != -1) {
                    ConnectionMode strategy = ConnectionMode.fromId(cursor.getInt(strategyCol));
                    type = ActivationUtils.getCurrentEntry(cid, strategy);
                } else {
                    // get the message type
                    int chaCol = cursor.getColumnIndex("CHANNEL_TYPE");
                    if (chaCol != -1) {
                        NetworkType entry = NetworkType.fromId(cursor.getInt(chaCol));
                        type = entry;
                    }
                }

                // default
                if (type == null) {
                    type = NetworkType.IRIDIUM;
                }
            }
        } finally {
            // close cursor
            if (cursor != null) {
                cursor.close();
            }
        }
        return type;
    }

    private void sendArgosTcpRequest(@NonNull ArgosRecordBase sync) throws ArgosSyncException {
        int[] timeouts = new int[]{(int) TimeUnit.SECONDS.toMillis(60), (int) TimeUnit.SECONDS.toMillis(75), (int) TimeUnit.SECONDS.toMillis(90)};
        int numberTries = 3;
        int currentNumber = 0;
        // Only a SocketTimeoutException retries, with timeouts of 60000, 75000 and then 90000 ms,
        // up to 225 s in all. Every other failure ends the loop on the spot with an
        // ArgosSyncException.
        while (currentNumber < numberTries) {
            // run the current request
            int timeout = -1;
            switch (currentNumber) {
                case 0:
                    timeout = timeouts[0];
                    break;
                case 1:
                    timeout = timeouts[1];
                    break;
                default:
                    timeout = timeouts[2];
                    break;
            }
            try {
                AppLogger.debug(TAG, "Sending TCP ARGOS request with a timeout of: " + timeout + " ms");
                // The saved terminal id is reloaded on every try, so each request uses the current
                // value and also overwrites thoriumId.
                thoriumId = getSavedTid();
                BaseResponse response = ThoriumClient.syncArgos(String.valueOf(this.thoriumId), sync, timeout);
                if (response.getMeta() != null) {
                    if (response.getMeta().getStatusCode() == 200) {
                        // A 200 status is taken to mean the response is a ContentResponse.
                        handleArgosContent(((ContentResponse) response).getContent());
                    } else {
                        if (response.getMeta().getMessage() != null) {
                            throw new WebServiceHttpResponseException(response.getMeta().getStatusCode(), response.getMeta().getMessage());
                        } else {
                            // A non-200 reply with no message, or a reply with no meta at all, is
                            // reported as 500 "Undefined".
                            throw new WebServiceHttpResponseException(500, "Undefined");
                        }
                    }
                } else {
                    throw new WebServiceHttpResponseException(500, "Undefined");
                }
                return;
            } catch (IOException | JSONException | WebServiceHttpResponseException e) {
                AppLogger.error(TAG, "Problem while executing Argos request via TCPIP. Ex:" + e.toString());
                // The HTTP status check comes before the IOException subtypes. A non-200 reply is
                // never retried, even when it follows a timeout.
                if (e instanceof WebServiceHttpResponseException) {
                    WebServiceHttpResponseException httpResponseException = (WebServiceHttpResponseException) e;
                    throw new ArgosSyncException(httpResponseException.getStatusCode() + " " + httpResponseException.getResponseMessage());
                } else if (e instanceof SocketTimeoutException) {
                    // retry
                    currentNumber++;
                    AppLogger.warning(TAG, "Timeout has happened. Try " + currentNumber + "/" + numberTries);
                } else if (e instanceof FileNotFoundException) {
                    throw new ArgosSyncException("Unknown endpoint: " + e.getMessage());
                } else {
                    throw new ArgosSyncException(e.getMessage());
                }
            }
        }
        throw new ArgosSyncException("Request has been timeout");
    }

    private void readAccountCursor(Cursor accounts) {
        try {
            // parse cursor
            if (accounts != null && accounts.moveToFirst()) {
                final long msg_id = accounts.getLong(accounts.getColumnIndex("_ID"));
                final long cha_id = accounts.getLong(accounts.getColumnIndex("CLIENT_ID"));
                playAlertSound(msg_id, cha_id);
            }
        } finally {
            // close it
            if (accounts != null) {
                accounts.close();
            }
        }
    }

}
