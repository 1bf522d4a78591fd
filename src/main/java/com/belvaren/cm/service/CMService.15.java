package com.belvaren.cm.service;

import android.app.Service;
import android.database.Cursor;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Y;
import com.belvaren.alert.db.SubmissionDao;
import com.belvaren.argos.model.ArgosLocation;
import com.belvaren.argos.model.ArgosSyncRecord;
import com.belvaren.argos.model.ArgosTransmitter;
import com.belvaren.cmdb.CmdbUtils;
import com.belvaren.message.ForecastMessage;
import com.belvaren.core.net.messages.NetMessage;
import com.belvaren.message.RestAckMessage;
import com.belvaren.message.TextResponseMessage;
import com.belvaren.log.AppLogger;
import com.belvaren.map.argos.util.ArgosSyncException;
import com.belvaren.diagnostics.AdminResultCallback;
import com.belvaren.diagnostics.MmRequests;
import com.belvaren.util.ArgosSyncNotifier;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class CMService extends Service implements Runnable, Handler.Callback, LocationListener {

    static final String TAG;

    private static final String WAKE_LOCK_TAG = "KeepCMServiceWakeLock";

    private static final int ALERT_TYPE_MASK = 0x1F;

    @Y private static final b.v.a.a.a_2 lock;

    /**
     * Open files are keyed by transfer request id; an entry is closed and removed when its
     * transfer completes.
     */
    private Map<Short, RandomAccessFile> openFiles;
    String statusText;
    /**
     * Volatile so that a handler assigned on another thread is seen here.
     */
    private volatile Handler handler;
    private ArgosSyncNotifier argosSyncer;
    Messenger formReplyTo;
    Messenger clientMessenger;
    Messenger fallbackMessenger;
    private Messenger argosMessenger;
    private long cmId = -1L;

    private class AdminResultListener implements AdminResultCallback {

        private short requestId;
        private byte command;

        public AdminResultListener(short requestId, byte command) {
            this.requestId = requestId;
            this.command = command;
        }

        @Override
        public void onCommandResult(int returnCode, String message, String filename) {
            Log.d(CMService.TAG, "CMService onCommandResult");
            // Commands 1 and 11 store no result row; all other commands store one.
            if(command != 1 && command != 11) {
                // ref_id packs return code, command and request id into one value
                long ref_id = ((long) (returnCode * 0x10000000)) + ((long )command * 0x1000000) + (long)requestId;
                CmdbUtils.addRequest(
                        /*context*/ CMService.this,
                        /*expiry*/ 0,
                        /*status*/ -4,
                        /*value*/  (returnCode == 0)? filename :message,
                        /*ref_id*/ ref_id);
            }

            AppLogger.debug(TAG, "AdminResultListener mCommand " + command);
            AppLogger.debug(TAG, "AdminResultListener mRequestId " + requestId);
            AppLogger.debug(TAG, "AdminResultListener message " + message);
            AppLogger.debug(TAG, "AdminResultListener filename " + filename);
        }

    }

    private void sendFilesWithListener(TextResponseMessage netMessage, AdminResultListener listener) {
        ArrayList<String> filesPaths = new ArrayList<>();
        if(netMessage.getText() != null) {
            // timestamps are given in seconds
            String[] components = netMessage.getText().split("\\|");
            // At least three '|' fields are needed; field 0 is ignored and fields 1 and 2 are the
            // start and end.
            if(components.length > 2) {
                try {
                    filesPaths = MmRequests.listFilesModifiedBetween(
                            1000L * Long.parseLong(components[1]), 1000L * Long.parseLong(components[2]));
                } catch (NumberFormatException e) {
                    AppLogger.error(TAG, "Incorrect timestamp: " + components[1] + " : " + components[2]);
                }
            }
        }
        /* if still empty: no timestamps available or no files in that period */
        if(filesPaths.isEmpty()) {
            File latest = MmRequests.getLatestFile();
            // If there is no latest file either, the crash report is still sent, with an empty
            // list.
            if(latest != null)
                filesPaths.add(latest.getPath());
        }
        MmRequests.sendCrashReport(this, filesPaths, listener, netMessage.getCode());
    }

    private void parseArgosLocations(String[] values, ArgosTransmitter transmitter,
                                     ArrayList<ArgosLocation> incomingLocations, ArrayList<ArgosLocation> argosLocations) throws ArgosSyncException {
        // The location values are in values[1], so values needs at least two elements.
        String[] locationValues = values[1].split("\\|");
        int test = 0;
        double latitude = 0;
        double longitude = 0;
        Date firstPassTime = null;
        String altitude;

        // Now get the CSV's actual values. These are in groups of four: latitude, longitude, first pass time and altitude.
        try {
            for (String s : locationValues) {
                if (test == 0) {
                    latitude = Double.valueOf(s);
                    test++;
                } else if (test == 1) {
                    longitude = Double.valueOf(s);
                    test++;
                } else if (test == 2) {
                    // The first pass time is read as epoch milliseconds.
                    firstPassTime = new Date(Long.valueOf(s));
                    test++;
                } else {
                    // This is the altitude value
                    altitude = s;
                    ArgosLocation argosLocation = new ArgosLocation(
                            -1,
                            transmitter.getId(),
                            firstPassTime,
                            latitude,
                            longitude,
                            altitude,
                            new Date());
                    // Duplicates, by ArgosLocation equality, are dropped. Any trailing group with
                    // fewer than four values is ignored.
                    if (!incomingLocations.contains(argosLocation)) {
                        incomingLocations.add(argosLocation);
                    }
                    test = 0;
                }
            }
            // Nothing reaches argosLocations if any value fails to parse, but incomingLocations
            // may already hold the groups parsed before the failure.
            argosLocations.addAll(incomingLocations);
        } catch (NumberFormatException e) {
            AppLogger.error(TAG, "Error while parsing Argos location CSV data: " + e.toString());
            throw new ArgosSyncException(getString(com.belvaren_marlin.R.string.argos_sync_error_message_error_while_parsing_argos_location_csv_data));
        }
    }

    private void sendArgosLocations(ArgosSyncRecord record) {
        if (argosMessenger != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("key_argos_sync_transmitters_parcelable", record);
            Message message = Message.obtain(null, 23);
            message.setData(bundle);
            try {
                argosMessenger.send(message);
            } catch (RemoteException e) {
                AppLogger.debug(TAG, "Error sending Argos get locations status update : " + e);
            }
        }
        // The notification is shown even if no Argos messenger is registered or sending fails.
        argosSyncer.showArgosNotification(record);
    }

    private long startTransferForFile(short reqId, String filePath, d.a.a.b.d_2 networkType) {

        // The remote name is the file's base name. Both wrappers send in 1500-byte packets.
        return startTransfer(reqId, filePath, new File(filePath).getName(), /*sendToClient*/ false, networkType);
    }

    private long startTransferNamed(short reqId, String filePath, String fileName, d.a.a.b.d_2 networkType) {
        return startTransfer(reqId, filePath, fileName, /*sendToClient*/ false, networkType);
    }

    /**
     * Add transfer request to DB
     *
     * @param reqId reference id of the request
     * @param filePath file to upload
     * @param fileName remote file name
     * @return the transfer's row id, or -1 if it was not added
     */
    private long startTransfer(short reqId, String filePath, String fileName, boolean sendToClient, d.a.a.b.d_2 networkType) {

        int pktLen = sendToClient ? 1994 : 1500;

        File file = new File(filePath);

        // relative paths are resolved against external storage
        if (!file.isAbsolute()) {
            file = new File(Environment.getExternalStorageDirectory(), filePath);
        }
        long id = -1;
        if (file.exists()) {
            AppLogger.debug(TAG, "Adding transfer request for file: " + file.getAbsolutePath());
            short numPackets = 1; // pkt count starts from 1
            if (!sendToClient) {
                // Example: a 3200-byte file gives 3200 / 1500 = 2 packets, and the 200-byte
                // remainder adds a third.
                numPackets = (short)(file.length() / 1500);
                if (file.length() % 1500 > 0) {
                    numPackets++;
                }
            } else {
                // the first packet holds 1963 bytes, the others 1994
                if (file.length() > 1963) {

                    double transferSize = (file.length() - 1963) / pktLen;
                    numPackets = (short) ((short) (int) (transferSize + 0.5) + 1);
                }
            }


            int mob = getStateCode();
            id = CmdbUtils.addTransfer(
                    /*context*/CMService.this,
                    /*filePath*/ file.getAbsolutePath(),
                    /*fileName*/ fileName,
                                 /*forReply*/false,
                                 /*mob*/ mob,
                                 /*refId*/ reqId,
                                 /*pktCount*/ numPackets,
                                 /*pktLen*/ pktLen,
                                 /*fileLen*/ (int)file.length(),
                                 networkType);

            // A request is queued, and the current one cleared, only when the transfer row was
            // added.
            if(id != -1) {
                CmdbUtils.addRequest(this, -1, -2, id);
                clearCurrentRequest();
            }
        } else {
            String message = "File does not exist: " + file.getAbsolutePath();
            AppLogger.warning(TAG, message);
            // Reports the failure against the cmId field, which starts at -1.
            CmdbUtils.markFailedWithMessage(this, cmId, message);
        }

        return id;
    }

    private void handleTransferAck(short reqIdOrTransactionId, @Nullable NetMessage message) {
        AppLogger.debug(TAG, "Received ACK for transfer: " + reqIdOrTransactionId);
        // Pending messages with code -2 are dropped before the ACK is handled.
        handler.removeMessages(-2);
        Cursor transferringCursor = null;
        Cursor requestCursor = null;

        // Only a ForecastMessage switches lookup to the request found by its name.
        boolean updatePerision = (message != null && message instanceof ForecastMessage);

        try {
            if(updatePerision) {
                String msisdn = ((ForecastMessage)message).getName();
                requestCursor = CmdbUtils.getRequestsByExternalId(this, msisdn);
                if (requestCursor != null) {
                    if (requestCursor.moveToFirst() && requestCursor.getCount() > 0) {
                        // Only the first request matching the name is used, and its REF_ID
                        // replaces the id passed in for every lookup below.
                        reqIdOrTransactionId = requestCursor.getShort(requestCursor.getColumnIndex("REF_ID"));
                    }
                }
            }
            transferringCursor = CmdbUtils.getOutgoingTransfers(this, reqIdOrTransactionId);
            if (transferringCursor != null) {
                if(!updatePerision) {
                    // Unless the first transfer row is waiting for an ACK (status 5), the id is
                    // taken to be an alert client id and the alert path handles it; Forecast ACKs
                    // skip this check.
                    if (!(transferringCursor.moveToFirst() &&
                            transferringCursor.getInt(transferringCursor.getColumnIndex("CURRENT_BLOCK_STATUS")) == 5)) {
                        AppLogger.debug(TAG, "not a transfer ACK");
                        Cursor cursor = null;
                        try {
                            cursor = CmdbUtils.getAlertsByClient(this, reqIdOrTransactionId);
                            if (cursor != null && cursor.moveToFirst()) {
                                processNextAlertBlock(cursor, reqIdOrTransactionId, message);
                            } else {
                                AppLogger.debug(TAG, "Could not find Transfer/Alert block associated with id: " + reqIdOrTransactionId);
                            }
                            // The transfer cursor is closed early because of the return below; the
                            // outer finally checks isClosed so it is not closed twice.
                            transferringCursor.close();
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                        return;
                    }
                }
                if (transferringCursor.moveToFirst()) {
                    AppLogger.debug(TAG, "Found DB entry for transfer: " + reqIdOrTransactionId);
                    long id = transferringCursor.getLong(transferringCursor.getColumnIndex("_ID"));
                    int packetCount = transferringCursor.getInt(transferringCursor.getColumnIndex("PACKET_COUNT"));
                    int packetsReceived = transferringCursor.getInt(transferringCursor.getColumnIndex("PACKETS_RECEIVED"));
                    int currentStatus = transferringCursor.getInt(transferringCursor.getColumnIndex("CURRENT_BLOCK_STATUS"));

                    AppLogger.debug(TAG, "Process next transfer block: " + packetsReceived + " " + currentStatus);
                    if (currentStatus == 5) {
                        // If not all packets are in yet, progress is saved and a new request is
                        // queued so the next block gets sent.
                        if (packetCount != packetsReceived) {
                            // Example: with PACKET_COUNT 3 and PACKETS_RECEIVED 1, progress is set
                            // to 1 and another block request is queued.
                            CmdbUtils.updateTransferProgress(this, id, packetsReceived, 0, packetsReceived, 0);

                            CmdbUtils.addRequest(this, -1, -2, reqIdOrTransactionId);
                        } else {
                            AppLogger.debug(TAG, "Transfer complete: " + reqIdOrTransactionId);

                            // The map is keyed by Short, so the explicit boxing matters: a key
                            // widened to int would box to Integer and never match.
                            if (openFiles.containsKey((Short) reqIdOrTransactionId)) {
                                RandomAccessFile file = openFiles.get((Short) reqIdOrTransactionId);
                                try {
                                    file.close();
                                } catch (IOException e) {
                                }
                                openFiles.remove((Short) reqIdOrTransactionId);
                            }
                            long refId = reqIdOrTransactionId;
                            Cursor transferRequestCursor = null;
                            try {
                                transferRequestCursor = CmdbUtils.queryCompletedByRef(this, refId);
                                if (transferRequestCursor == null || !transferRequestCursor.moveToFirst()) {
                                    AppLogger.debug(TAG, "No transferring request found");
                                    if (message != null && message instanceof ForecastMessage) {
                                        // For a Forecast ACK, the request row found by name stands
                                        // in for the completed-by-ref lookup.
                                        transferRequestCursor = requestCursor;
                                    } else if(message != null && message instanceof RestAckMessage) {
                                        transferRequestCursor = CmdbUtils.queryRestRequestByRef(this, refId);
                                    } else {
                                        AppLogger.error(TAG, "No associated entry in request DB for transfer: " + reqIdOrTransactionId);
                                        return;
                                    }
                                }
                                if (transferRequestCursor != null && transferRequestCursor.moveToFirst()) {
                                    long requestRowId = transferRequestCursor.getLong(transferRequestCursor.getColumnIndex("_ID"));
                                    long clientId = transferRequestCursor.getLong(transferRequestCursor.getColumnIndex("CLIENT_ID"));
                                    int type = transferRequestCursor.getInt(transferRequestCursor.getColumnIndex("TYPE"));
                                    // mark the request as completed
                                    CmdbUtils.markCompletedLogged(this, requestRowId);

                                    // type 6 requests are answered through the form messenger
                                    Messenger replyTo;
                                    boolean isFormRequest;
                                    // Only the low 16 bits of TYPE are compared.
                                    if ((type & 0xffff) == 6) {
                                        // If no form messenger is registered, the fallback
                                        // messenger gets the reply.
                                        replyTo = formReplyTo != null ? formReplyTo : fallbackMessenger;
                                        isFormRequest = true;
                                    } else {
                                        replyTo = clientMessenger;
                                        isFormRequest = false;
                                    }
                                    int requestStatus;
                                    String statusMessage;
                                    // The status comes from the REST status code, the Forecast
                                    // header length, or defaults to 1.
                                    if (message instanceof RestAckMessage) {
                                        RestAckMessage restAck = (RestAckMessage) message;
                                        requestStatus = restAck.getStatusCode();
                                        statusMessage = restAck.getStatusMessage();
                                    } else if (message instanceof ForecastMessage) {
                                        requestStatus = ((ForecastMessage) message).getHeaderLength();
                                        statusMessage = null;
                                    } else {
                                        requestStatus = 1;
                                        statusMessage = null;
                                    }
                                    if (isFormRequest) {
                                        // Only form requests update the stored submission status.
                                        SubmissionDao.updateSubmissionStatus(this, clientId, requestRowId, requestStatus, statusMessage);
                                    }
                                    // If there is no messenger to reply to, the request is still
                                    // completed but no reply is sent.
                                    if (replyTo != null) {
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("key_request_status", requestStatus);
                                        bundle.putLong("key_cm_id", requestRowId);
                                        bundle.putLong("key_client_id", clientId);
                                        bundle.putString("key_request_message", statusMessage);
                                        sendResponse(replyTo, bundle);
                                    }
                                } else {
                                    AppLogger.error(TAG, "No associated entry in request DB for transfer: " + reqIdOrTransactionId);
                                }
                            } finally {
                                if (transferRequestCursor != null) {
                                    transferRequestCursor.close();
                                }
                            }
                        }
                    } else {
                        AppLogger.error(TAG, "In processNextTransferBlock but not waiting for ACK!");
                    }
                } else {
                    AppLogger.error(TAG, "No entries in DB for transfer: " + reqIdOrTransactionId);
                    // A Forecast ACK with no transfer rows is treated as a plain request ACK,
                    // using the request row found by name.
                    if(updatePerision && requestCursor != null && requestCursor.moveToFirst()) {
                        handleRequestAck((ForecastMessage) message,
                                requestCursor.getLong(requestCursor.getColumnIndex("_ID")),
                                requestCursor.getLong(requestCursor.getColumnIndex("CLIENT_ID")));
                    }
                }
            } else {
                AppLogger.error(TAG, "Null cursor for transfer: " + reqIdOrTransactionId);
            }
        } finally {
            if (transferringCursor != null && !transferringCursor.isClosed()) {
                transferringCursor.close();
            }
            if (requestCursor != null) {
                requestCursor.close();
            }
        }
    }

    /**
     * Completes the request and reports its status to the form client.
     *
     * @param netMessage message carrying the request status
     * @param cmId row id of the request
     * @param clientId the client's id of the request
     */
    private void handleRequestAck(@NonNull ForecastMessage netMessage, long cmId, long clientId) {
        AppLogger.debug(TAG, "Received ACK from Example Center");

        CmdbUtils.markCompletedLogged(this, cmId);

        Messenger replyTo = null;
        // The form messenger is preferred over the fallback. If neither is set, the status is
        // stored but nothing is sent.
        if (formReplyTo != null) {
            replyTo = formReplyTo;
        } else if(fallbackMessenger != null) {
            replyTo = fallbackMessenger;
        }
        int requestStatus = netMessage.getHeaderLength();

        SubmissionDao.updateSubmissionStatus(this, clientId, cmId, requestStatus, null);

        if (replyTo != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("key_request_status", requestStatus);
            bundle.putLong("key_cm_id", cmId);
            bundle.putLong("key_client_id", clientId);
            sendResponse(replyTo, bundle);
        }
    }
}
