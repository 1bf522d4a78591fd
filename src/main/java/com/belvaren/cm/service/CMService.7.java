package com.belvaren.cm.service;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.database.Cursor;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.H;
import androidx.annotation.Y;

import cls.thoriumx.IridiumServiceAPI.IrdSvcOperatingStatus;
import cls.thoriumx.IridiumServiceAPI.Vms;
import com.obvavik.utils.NetworkUtils;
import com.belvaren.argos.model.ArgosSyncRecord;
import com.belvaren.argos.sync.model.ArgosSyncRequest;
import com.belvaren.cmdb.CmdbUtils;
import com.belvaren.message.AdminResponseFreeFormMessage;
import com.belvaren.message.DataMessage;
import com.belvaren.message.ExtendedDataMessage;
import com.belvaren.message.FreeFormMessage;
import com.belvaren.message.XneMessage;
import com.belvaren.datacounter.AppPreferences;
import com.belvaren.log.AppLogger;
import com.belvaren.map.argos.data.ArgosProviderDao;
import com.belvaren.map.argos.util.ArgosSyncException;
import com.belvaren.tracking.TrackingHelper;
import com.belvaren.util.BeaconPreferences;
import com.belvaren.util.DialogUtils;
import com.belvaren_marlin.R;

import app.iridium.model.ModemType;
import app.iridium.model.NetworkType;
import app.iridium.model.impl.BinaryMessage;
import app.iridium.sdk.service.ThoriumService;

import fr.mellaren.thorium.exception.ThoriumException;
import fr.mellaren.thorium.services.impl.BaseThoriumService;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * Android service that moves messages between the app's clients and the Thorium modem service over
 * cellular and Iridium. It also handles file transfers, diagnostic reports, registration and Argos
 * sync requests.
 */
public class CMService extends Service implements Runnable, Handler.Callback, LocationListener {
    static final String TAG;

    private Messenger clientMessenger;
    private Messenger argosMessenger;

    /**
     * Read handles keyed by transfer id, so later packets of one transfer reuse the handle opened
     * for its first packet.
     */
    private Map<Short, RandomAccessFile> openFiles;
    private static final String MAC_ADDR_KEY = "cmservice_key_mac_addr";
    private static final short CODE_ID = 1963;
    private static final short MAX_YEAR = 1994;
    private static final int TIMEOUT_MS = 30000;
    private static final int RETRY_LIMIT = 30;
    private static final int MAX_DOWNLOAD_ATTEMPTS = 6;
    private static final int INVALID_ID = -2;
    private static final String WAKE_LOCK_TAG = "KeepCMServiceWakeLock";
    private static final int ALERT_TYPE_MASK = 0x1F; // bits 0 to 4
    private boolean downloadInProgress = false;
    private int downloadAttempts = 0;
    private int thoriumId;
    private ThoriumService thoriumService;
    @Y
    private final static b.v.a.a.a_2 lock;
    private volatile Handler handler;
    private AppPreferences adminSettings;
    private TrackingHelper mTrackingHelper;

    /**
     * Both ids stay at -1 until a request is loaded. The CMDB completion and failure calls below
     * use the field cmId, not a cmId parameter.
     */
    private long cmId = -1;
    private long currentRefId = -1;
    private boolean isUploading = false;
    private boolean isDownloading = false;

    /**
     * Synchronized so that the transfer flags and the download counters change in one pass only.
     * The first block publishes upload and download activity, the middle reads pending messages,
     * and the last asks the modem for new messages.
     */
    private synchronized void processIncomingMessages() {
        AppLogger.info(TAG, "processIncomingMessages");
        try {
            if (thoriumService instanceof BaseThoriumService) {
                ((BaseThoriumService) thoriumService).initApi();
            }

            if (!DialogUtils.isIxModel()) {
                // Downloading means the modem is ready or has a queued message. Clients are
                // notified only when the flag changes, not on every pass.
                if (!thoriumService.isReady() && thoriumService.getQueueSize() <= 0) {
                    if (isDownloading) {
                        isDownloading = false;
                        notifyTransferStatus();
                    }
                } else {
                    if (!isDownloading) {
                        isDownloading = true;
                        notifyTransferStatus();
                    }
                }
                // Uploading mirrors hasData(), again notifying only on a change.
                if (thoriumService.hasData()) {
                    if (!isUploading) {
                        isUploading = true;
                        notifyTransferStatus();
                    }
                } else {
                    if (isUploading) {
                        isUploading = false;
                        notifyTransferStatus();
                    }
                }
            }

            boolean cellularDataReceived = processIncomingMessages(NetworkType.CELLULAR);
            // Iridium is only processed when nothing was received over cellular
            boolean networkDataReceived = cellularDataReceived || processIncomingMessages(NetworkType.IRIDIUM);

            if (!DialogUtils.isIxModel()) {
                if (!networkDataReceived) {
                    AppLogger.debug(TAG, "Already downloading: " + downloadInProgress);
                    // Each pass with nothing received while the modem is ready or queued counts as
                    // one attempt. After 10 such passes the in-progress flag is dropped so a new
                    // request can go out.
                    if (thoriumService.isReady() || thoriumService.getQueueSize() > 0) {
                        downloadAttempts++;
                        if (downloadAttempts >= 10) {
                            AppLogger.debug(TAG, "Clearing download count and flag.");
                            downloadAttempts = 0;
                            downloadInProgress = false;
                        }
                    }
                    if (!downloadInProgress) {
                        if (thoriumService.isReady() || thoriumService.getQueueSize() > 0) {
                            boolean requestSuccess = false;
                            boolean iridiumSuccess;
                            boolean cellularSuccess;
                            ThoriumException thoriumException = null;
                            // Each network is asked separately, so an Iridium failure does not
                            // stop the cellular request. If both throw, thoriumException keeps the
                            // cellular one.
                            try {
                                iridiumSuccess = thoriumService.requestMessage(NetworkType.IRIDIUM);
                                AppLogger.debug(TAG, "Request message download successful Iridium : " + iridiumSuccess);
                            } catch (ThoriumException e) {
                                iridiumSuccess = false;
                                thoriumException = e;
                            }
                            try {
                                cellularSuccess = thoriumService.requestMessage(NetworkType.CELLULAR);
                                AppLogger.debug(TAG, "Request message download successful Cellular : " + cellularSuccess);
                            } catch (ThoriumException e) {
                                cellularSuccess = false;
                                thoriumException = e;
                            }
                            // A request on either network is enough to mark a download as started.
                            requestSuccess = iridiumSuccess || cellularSuccess;
                            if (requestSuccess) {
                                downloadAttempts = 0;
                                downloadInProgress = true;
                            } else if (thoriumException != null) {
                                AppLogger.debug(TAG, "Exception trying download Iridium: " + thoriumException);
                                // Error code 2 is handled like a success: the counter is reset and
                                // the flag set. Every exception path then returns and skips the
                                // idle check below.
                                if (thoriumException.getErrorCode() == 2) {
                                    downloadAttempts = 0;
                                    downloadInProgress = true;
                                }
                                return;
                            }
                        }
                    }
                    // An idle modem with an empty queue always clears the flag, whatever the
                    // attempt count.
                    if (!thoriumService.isReady() && thoriumService.getQueueSize() == 0) {
                        downloadInProgress = false;
                    }
                } else {
                    // Data arrived: start counting again, and keep the flag only while the modem
                    // still has work.
                    downloadAttempts = 0;
                    downloadInProgress = thoriumService.isReady() || thoriumService.getQueueSize() > 0;
                }
            }
        } catch (ThoriumException e) {
            AppLogger.debug(TAG, "ThoriumException during process incoming message: " + e);
        }
    }

    /**
     * Only Ix models with an available service report this. A period of -1 means no periodic
     * report is programmed, so the enabled flag is false and -1 is still sent as the frequency.
     */
    private void sendRepeatedPdrStatus(Messenger clientMessenger) {
        try {
            if (DialogUtils.isIxModel() && thoriumService.isAvailable()) {
                IrdSvcOperatingStatus status = thoriumService.getOperatingStatus();
                if (status != null) {
                    Bundle args = new Bundle();
                    int repeatedPdrPeriod = status.getProgrammedPeriodicReportPeriod();
                    boolean isProgrammed = false;
                    if (repeatedPdrPeriod != -1) {
                        isProgrammed = true;
                    }
                    args.putBoolean("key_repeated_pdr_enabled", isProgrammed);
                    args.putInt("key_repeated_pdr_frequency", repeatedPdrPeriod);
                    Message msg = new Message();
                    msg.what = 13;
                    msg.setData(args);

                    clientMessenger.send(msg);
                }
            }
        } catch (ThoriumException | RemoteException e) {
            AppLogger.errorWithStackTrace(TAG, e.getMessage(), e);
        }
    }

    /**
     * The saved device goes to the client as message 2 with the device in obj. clientMessenger
     * must be set before this is called.
     */
    private void connectToDefaultDevice() {
        BluetoothDevice device = getSavedDevice();

        if (device != null) {
            AppLogger.debug(TAG, "Device found " + device.getAddress());
            Message msg = Message.obtain();
            msg.what = 2;
            msg.obj = device;
            try {
                AppLogger.debug(TAG, "Send connection message");
                clientMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            AppLogger.debug(TAG, "No default BT device found");
        }
    }

    /**
     * Returns 0 or 1 for the last known network result (working or not), 2 while an acquisition is
     * in progress and 3 when the result is too old. The stored RSSI values are refreshed only
     * while the modem is powered.
     */
    private int computeRssiState(@H final IrdSvcOperatingStatus status) {
        // 1 - Update last RSSI result
        //region 1 - Update last RSSI result
        final boolean isIrdPower = status.isIrdPower();
        AppLogger.debug(TAG, "RSSI : Iridium modem is powered ON " + isIrdPower);
        final boolean rssiResult = status.isIrdNetworkWorking();
        AppLogger.debug(TAG, "RSSI : Iridium network available " + rssiResult);
        if (isIrdPower) {
            // Update RSSI request to pending false
            AppLogger.debug(TAG, "RSSI : getTSTStatus : Update RSSI request pending to false");

            mTrackingHelper.setRssiRequestPending(false);

            // Update RSSI last result date to the current date
            AppLogger.debug(TAG, "RSSI : getTSTStatus : Update RSSI result date");

            mTrackingHelper.setLastTimeRssiResult(System.currentTimeMillis());

            // Update RSSI last result to the one received
            AppLogger.debug(TAG, "RSSI : getTSTStatus : Update last RSSI result");

            mTrackingHelper.setLastRssiResult(rssiResult);

            // Update RSSI last strength result, unless the network is available with a strength of 0
            AppLogger.debug(TAG, "RSSI : getTSTStatus : Update last RSSI strength result");

            byte rssiBars = status.getIrdRssi();
            if (!rssiResult || rssiBars != 0) {
                mTrackingHelper.setLastRssiStrengthResult(rssiBars);
            }
        }

        //endregion

        // 2 - Compute the RSSI state (Acquisition in progress / no more signal / basic signal ...)
        //region 2 - Compute the RSSI state (Acquisition in progress / no more signal / basic signal ...)
        boolean lastRssiResult = mTrackingHelper.getLastRssiResultOrDefault(rssiResult);
        AppLogger.verbose(TAG, "RSSI : Last RSSI result : " + lastRssiResult);

        // current time
        Date now = new Date();
        long currentTime = now.getTime();

        // last time the RSSI result has been refreshed
        long lastTimeRssiResult = mTrackingHelper.getLastTimeRssiResultOrDefault(System.currentTimeMillis());
        AppLogger.verbose(TAG, "RSSI : Last time RSSI result : " + lastTimeRssiResult);

        // last time the RSSI request has been done
        long lastTimeRssiRequest = mTrackingHelper.getLastTimeRssiRequestOrDefault(0);
        AppLogger.verbose(TAG, "RSSI : Last time RSSI request : " + lastTimeRssiRequest);

        //elapsed time in milliseconds
        long elapsedTimeSinceLastRes = currentTime - lastTimeRssiResult;
        AppLogger.verbose(TAG, "RSSI : Elapsed time since last rssi result : " + elapsedTimeSinceLastRes);

        //elapsed time in milliseconds
        long elapsedTimeSinceLastReq = currentTime - lastTimeRssiRequest;
        AppLogger.verbose(TAG, "RSSI : Elapsed time since last rssi request : " + elapsedTimeSinceLastReq);

        // The settings are in minutes. For example, 5 minutes gives 5 * 60 * 1000 = 300000 ms.
        long delayWhileAcquisition = mTrackingHelper.getMinimumDelayRssiAcquisitionInProgress() * 60L * 1000L; //milliseconds
        AppLogger.verbose(TAG, "RSSI : Delay while RSSI is set to AIP : " + delayWhileAcquisition);

        long delayBeforeUnknown = mTrackingHelper.getMinimumDelayRssiUnknown() * 60L * 1000L; //milliseconds
        AppLogger.verbose(TAG, "RSSI : Delay before RSSI is set to unknown : " + delayBeforeUnknown);

        int rssiText = -1;
        // Unpowered modem: a recent request wins over an old result. Only when neither applies
        // does the stored result decide.
        if (!isIrdPower) {
            if (lastTimeRssiRequest != 0 && elapsedTimeSinceLastReq <= delayWhileAcquisition) {
                rssiText = 2;
            } else if (elapsedTimeSinceLastRes >= delayBeforeUnknown) {
                rssiText = 3;
            } else {
                rssiText = lastRssiResult ? 0 : 1;
            }
        } else {
            rssiText = lastRssiResult ? 0 : 1;
        }

        return rssiText;
    }

    /**
     * When no network is available nothing is marked or deleted, so the entry stays. Otherwise the
     * entry is deleted after it is marked, whether or not the send worked.
     */
    private void sendRegistrationByInternet() {
        if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            AppLogger.debug(TAG, "Send Registration by Internet");
            if (sendRegistration(currentRefId)) {
                CmdbUtils.markCompletedLogged(this, cmId);
            } else {
                CmdbUtils.markFailedWithMessage(this, cmId, "Unable to send request to internet.");
            }
            CmdbUtils.deleteEntry(this, currentRefId);
        }
    }

    /**
     * Sends one packet of the transfer row found by cmId and returns true once it is handed to the
     * modem. Failures are marked on the field cmId, not on the parameter.
     */
    private boolean sendFileTransfer(long cmId, @H NetworkType networkType) {
        Cursor cursor = CmdbUtils.getTransfer(this, cmId);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    short packetCount = cursor.getShort(cursor.getColumnIndex("PACKET_COUNT"));
                    short packetsReceived = cursor.getShort(cursor.getColumnIndex("PACKETS_RECEIVED"));
                    int byteCount = cursor.getInt(cursor.getColumnIndex("BYTE_COUNT"));
                    int currentBlock = cursor.getInt(cursor.getColumnIndex("CURRENT_BLOCK_STATUS"));
                    short transferId = cursor.getShort(cursor.getColumnIndex("TRANSFER_ID"));
                    short transferRequest = cursor.getShort(cursor.getColumnIndex("TRANSFER_REQUEST_ID"));
                    String fileName = cursor.getString(cursor.getColumnIndex("TRANSFER_PATH"));
                    String filestoreLocation = cursor.getString(cursor.getColumnIndex("LOCAL_PATH"));
                    int packetSize = cursor.getInt(cursor.getColumnIndex("PACKET_SIZE"));

                    FreeFormMessage outgoingMsg;
                    AppLogger.debug(TAG, "File transfer: " + transferId + " Sending " + packetsReceived + " of " + packetCount);
                    File outFile = new File(fileName);


                    // A copy of the file goes into the forms folder before sending. mkdir() may
                    // find the folder already there, and a failed copy is only logged.
                    String forms_dir = Environment.getExternalStorageDirectory() + File.separator + "forms";
                    File forms = new File(forms_dir);


                    forms.mkdir();
                    try {
                        FileUtils.copyFileToDirectory(outFile, forms);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }


                    if (outFile.exists()) {
                        RandomAccessFile raf = null;
                        try {
                            // Open files are kept per transfer id for the following packets
                            raf = openFiles.get(transferId);
                            // This method does not close the handle. It stays in openFiles for the
                            // rest of the transfer.
                            if (raf == null) {
                                raf = new RandomAccessFile(outFile, "r");
                                openFiles.put(transferId, raf);
                            }
                            byte[] buffer;
                            // PACKET_SIZE 1994 selects the ERS or text layout. Any other value is
                            // sent in fixed 1500-byte packets, whatever PACKET_SIZE holds. For
                            // example, packet 3 starts at byte 4500.
                            if (packetSize != 1994) {
                                raf.seek(packetsReceived * 1500);
                                buffer = new byte[1500];
                                if (outFile.length() != 0) {
                                    // The last packet may be short. A 3200-byte file gives 200
                                    // bytes for packet 2.
                                    int bytesRead = raf.read(buffer);
                                    ByteBuffer dataWrap = ByteBuffer.wrap(buffer, 0, bytesRead);
                                    // Use the real bytesRead size instead of the whole 1500 buffer
                                    byte[] data = new byte[bytesRead];
                                    dataWrap.get(data);

                                    // Only the first packet carries the header fields (packet
                                    // count, packet size, byte count, store location). Later
                                    // packets carry just their index.
                                    if (packetsReceived == 0) {
                                        outgoingMsg = new ExtendedDataMessage(thoriumId, transferRequest, transferId, currentBlock == 6, packetCount, (short) 1500, byteCount, filestoreLocation, data);
                                    } else {
                                        outgoingMsg = new DataMessage(thoriumId, transferRequest, transferId, currentBlock == 6, packetsReceived, data);
                                    }
                                } else {
                                    AppLogger.warning(TAG, "File is empty");
                                    CmdbUtils.markFailedWithMessage(this, this.cmId, "File is empty");
                                    return false;
                                }
                            } else {
                                // Is ERS File or a Text Msg
                                boolean isERS = true;
                                long gpsLatLon = -1;
                                // Text message uses txt as extension
                                if (fileName.contains("txt")) {
                                    isERS = false;
                                }

                                try {

                                    Vms vms = null;
                                    // When the service is unavailable, or the VMS has no date, the
                                    // method returns false and nothing is sent. Only a
                                    // ThoriumException lets the packet go on without a VMS date.
                                    if (thoriumService.isAvailable()) {
                                        updateRegionFromVmsYear();

                                        vms = thoriumService.requestVms(BeaconPreferences.getBeaconType(this), false);
                                    }

                                    if (vms != null && vms.getDate() != null) {
                                        AppLogger.debug(TAG, "VMS Date millis: " + vms.getDate().getTime() + " " + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(vms.getDate().getTime())));
                                        gpsLatLon = vms.getDate().getTime();
                                    } else {
                                        return false;
                                    }
                                } catch (ThoriumException ae) {
                                    // no VMS date: the GPS fix below is used instead
                                }

                                // Taken before the GPS fallback, so the flag is true only for a
                                // positive VMS date. On Ix models the -1 is kept as the timestamp.
                                boolean useGpsTimestamp = gpsLatLon > 0;
                                if (gpsLatLon < 0) {
                                    if (!DialogUtils.isIxModel()) {
                                        gpsLatLon = getGpsFix();
                                    }
                                }
                                AppLogger.debug(TAG, "ERS File Transfer");
                                // Packet 0 reads up to CODE_ID (1963) bytes from the start, and
                                // packet 1 starts right after them at offset 1963.
                                if (packetsReceived == 1) {
                                    raf.seek(packetsReceived * CODE_ID);
                                } else {
                                    raf.seek(packetsReceived * MAX_YEAR);
                                }

                                if (packetsReceived == 0) {
                                    buffer = new byte[CODE_ID];
                                } else {
                                    buffer = new byte[MAX_YEAR];
                                }
                                if (outFile.length() != 0) {
                                    int bytesRead = raf.read(buffer);
                                    ByteBuffer dataWrap = ByteBuffer.wrap(buffer, 0, bytesRead);
                                    byte[] data = new byte[bytesRead];
                                    dataWrap.get(data);

                                    // The first ERS or text packet carries the packet count, the
                                    // ERS flag and the timestamp with its source flag.
                                    if (packetsReceived == 0) {
                                        AppLogger.debug(TAG, "ERS Timestamp:" + gpsLatLon);
                                        outgoingMsg = new XneMessage(thoriumId, transferRequest, transferId, currentBlock == 6, packetCount, isERS, gpsLatLon, useGpsTimestamp, data);
                                    } else {
                                        outgoingMsg = new DataMessage(thoriumId, transferRequest, transferId, currentBlock == 6, packetsReceived, data);
                                    }
                                } else {
                                    AppLogger.warning(TAG, "File is empty");
                                    CmdbUtils.markFailedWithMessage(this, this.cmId, "File is empty");
                                    return false;
                                }
                            }

                            // The payload is wrapped for the configured beacon type and the
                            // requested network, and channels are initialised before every send.
                            ModemType modemType = BeaconPreferences.getBeaconType(this);
                            BinaryMessage outgoingBinaryMsg = new BinaryMessage(modemType, networkType);
                            outgoingBinaryMsg.setPayload(outgoingMsg.getBytes2());
                            thoriumService.initChannels();
                            thoriumService.sendRaw(outgoingBinaryMsg);

                            // Debug hex dump of the payload, e.g. bytes 0x0A 0xFF log as "0a ff ".
                            StringBuilder outputNums = new StringBuilder();
                            for (byte b : outgoingMsg.getBytes2()) {
                                outputNums.append(String.format("%02x ", b));
                            }
                            AppLogger.debug(TAG, "FreeForm to byte array:" + outputNums.toString());

                            return true;
                        } catch (IOException e) {
                            AppLogger.errorWithStackTrace(TAG, "Error reading file during file transfer: " + fileName + " : ", e);
                        } catch (ThoriumException te) {

                            AppLogger.errorWithStackTrace(TAG, "Error sending packet for file transfer: ", te);
                        }
                    } else {
                        AppLogger.error(TAG, "File does not exist for transfer: " + outFile.getAbsolutePath());
                    }
                }
            } finally {
                // Closes the cursor on every path, including the early returns above.
                cursor.close();
            }
        } else {
            AppLogger.error(TAG, "Can't find transfer entry for id: " + cmId);
        }
        return false;
    }

    /**
     * Returns true once the request has been sent or logged. A missing record throws inside the
     * try, so it is handled there like a send error, but no sync log can be updated.
     */
    private boolean processArgosSyncRequest(long cmId, NetworkType networkType) {
        boolean isSuccessful = false;
        ArgosSyncRecord record = null;
        try {
            record = ArgosProviderDao.getSyncLogById(this, cmId);

            if (record != null) {
                String rawTransmitters = record.getRawTransmitters();
                // Pre-saving the size of the request.
                ArgosProviderDao.updateSyncLogRequestSize(this, record.getId(), rawTransmitters.length());

                // Run through the following only for status 0 or 3
                if (record.getStatus() == 0 || record.getStatus() == 3) {
                    if (networkType == NetworkType.IRIDIUM) {
                        // Requesting through Iridium.
                        sendGetTransmitters(rawTransmitters);
                    } else {
                        // On any non-Iridium network the record must be an ArgosSyncRequest, or
                        // the cast fails.
                        sendArgosTcpRequest((ArgosSyncRequest) record);
                    }
                }

                // For Iridium requests, set the log to status 3 unless its status is already 4.
                if (networkType == NetworkType.IRIDIUM && record.getStatus() != 4) {
                    // The epoch end date goes with status 3 for pending Iridium requests. A status
                    // of 4 is left as it is.
                    record.setEndDate(new Date(0));
                    record.setStatus(3);
                    record = ArgosProviderDao.saveSyncLog(this, record);
                }

                isSuccessful = true;
                CmdbUtils.markCompletedLogged(this, this.cmId);
            } else {
                AppLogger.error(TAG, "Error - Cannot find request in ARGOS database. Cannot process request.");
                throw new ArgosSyncException(getString(R.string.argos_sync_error_message_cannot_find_corresponding_request));
            }
        } catch (ArgosSyncException e) {
            AppLogger.error(TAG, "Error when sending sync transmitter request.");
            isSuccessful = false;
            if (record != null) {
                // Failures are stored as status 2 with the current time and the error details.
                record.setEndDate(new Date());
                record.setStatus(2);
                record.setMessage(e.getDetails());
                ArgosProviderDao.saveSyncLog(this, record);
            }
            CmdbUtils.markFailedWithMessage(this, this.cmId, e.getDetails());
        }

        // If the Argos messenger is defined, inform the UI
        if (argosMessenger != null && record != null && (networkType == NetworkType.IRIDIUM || !isSuccessful)) {

            // The UI hears about Iridium requests and failures only. A TCP request that worked
            // sends no update from here.
            Bundle args = new Bundle();
            args.putParcelable("key_argos_sync_transmitters_parcelable", record);
            Message msg = Message.obtain(null, 23);
            msg.setData(args);

            try {
                argosMessenger.send(msg);
            } catch (RemoteException e) {
                AppLogger.debug(TAG, "Error sending Argos get transmitters status update : " + e);
            }
        }

        return isSuccessful;
    }

    private String getTransferIdString() {
        // A positive in-memory id wins. Otherwise the stored setting is used, with "-1" when none
        // is saved.
        return thoriumId > 0 ? String.valueOf(thoriumId) : adminSettings.getThoriumId("-1");
    }

    private boolean sendDiagnosticPart(@H NetworkType networkType) {
        // For reference ids below 2^32, bits 0-15 hold the message id, bits 16-23 the sub part and
        // bits 24-31 the part number. For example, 0x02010005 gives part 2, sub part 1 and id 5.
        // Ids above 0x7FFF turn negative as shorts.
        short msgId = (short) ((currentRefId & 0xFFFF) / 1);
        short partNumber = (short) ((currentRefId & 0xFF000000) / 16777216);
        short subPart = (short) ((currentRefId & 0xFF0000) / 65536);

        Log.d(TAG, "Sending diagnostic part " + partNumber + " by TST");

        String reportString = CmdbUtils.getRequestMessage(this, cmId);
        final int charactersPerPart = 1500;
        // Part n covers characters n*1500 up to the end of the report. For example, a
        // 3200-character report gives part 2 as characters 3000-3200. The part's start must not
        // pass the report length, or substring throws.
        int startIndex = partNumber * charactersPerPart;
        int endIndex = Math.min(startIndex + charactersPerPart, reportString.length());
        String reportPart = reportString.substring(startIndex, endIndex);
        FreeFormMessage freeFormMsg = new AdminResponseFreeFormMessage(thoriumId, msgId, partNumber, subPart, reportPart);

        ModemType modemType = BeaconPreferences.getBeaconType(this);
        BinaryMessage outgoingBinaryMsg = new BinaryMessage(modemType, networkType);
        outgoingBinaryMsg.setPayload(freeFormMsg.getBytes2());
        try {
            thoriumService.initChannels();
            thoriumService.sendRaw(outgoingBinaryMsg);
            return true;
        } catch (ThoriumException e) {
            AppLogger.errorWithStackTrace(TAG, "Error sending Admin Command response:", e);
        }
        return false;
    }

    /**
     * Schedules the processing of thorium messages on the handler after 30 seconds.
     */
    private void scheduleThoriumMessage() {
        // With no handler nothing is scheduled. Each call queues one more message, so repeated
        // calls stack up.
        if (handler != null) {
            handler.sendEmptyMessageDelayed(-1, TIMEOUT_MS);
            AppLogger.debug(TAG, "Process thorium message sent");
        }
    }
}
