package com.belvaren.cm.service;
import android.app.Service;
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
import com.belvaren.cmdb.CmdbUtils;
import com.belvaren.diagnostics.AdminResultCallback;
import com.belvaren.util.ZipUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.json.JSONException;

public class CMService extends Service implements Runnable,
        Handler.Callback, LocationListener {

    private static final String WAKE_LOCK_TAG = "KeepCMServiceWakeLock";
    private static final int RETRY_LIMIT = 30;
    private static final long REFRESH_INTERVAL_MS = new Long(30 * 60 * 1000); // 30 min

    static final String TAG;
    private com.belvaren.preferences.DeveloperModePreferences formSettings;

    /**
     * This holds one open file per incoming transfer, keyed by transfer id. An entry is removed
     * only when the transfer completes.
     */
    private Map<Short, RandomAccessFile> mReadFileHandles;


    private com.belvaren.datacounter.AppPreferences adminSettings;
    private int fallbackThoriumId;
    private int thoriumId;


    Messenger fallbackMessenger, clientMessenger;
    private Messenger clientType2048Messenger;

    private com.belvaren.fes.db.FesRepository dbHelper;



    @Y
    private final static b.v.a.a.a_2 lock;


    /**
     * Handle incoming data block.
     */
    private void handleTransferData(com.belvaren.message.DataMessage dataMessage) {
        Cursor c = null;
        try {
            c = com.belvaren.cmdb.CmdbUtils.getIncomingTransfers(this, dataMessage.getTransferId());

            // Data with no matching transfer row is still kept through addPacket. It is
            // acknowledged with type -3 when asked.
            if (c == null || !c.moveToFirst()) {
                com.belvaren.log.AppLogger.error(TAG, "Received data for transfer: " + dataMessage.getTransferId() + " but no " +
                        "start packet! Sequence #: " + dataMessage.getSequenceNumber());
                if (dataMessage.isAckRequested()) {
                    com.belvaren.log.AppLogger.debug(TAG, "Sending requested ACK");
                    com.belvaren.cmdb.CmdbUtils.addRequest(this, dataMessage.getSequenceNumber(),
                            -3, dataMessage.getTransferId());
                }
                com.belvaren.cmdb.CmdbUtils.addPacket(this, dataMessage);
            } else {
                com.belvaren.log.AppLogger.debug(TAG, "Received data packet: " + dataMessage.getPacketType() + " " + dataMessage
                        .getTransferId() + " " + dataMessage.getSequenceNumber());

                long id = c.getLong(c.getColumnIndex("_ID"));
                short packetsReceived = c.getShort(c.getColumnIndex("PACKETS_RECEIVED"));
                short packetCount = c.getShort(c.getColumnIndex("PACKET_COUNT"));
                int bytesReceived = c.getInt(c.getColumnIndex("BYTES_RECEIVED"));
                int byteCount = c.getInt(c.getColumnIndex("BYTE_COUNT"));
                short packetSize = c.getShort(c.getColumnIndex("PACKET_SIZE"));
                short currentBlock = c.getShort(c.getColumnIndex("CURRENT_BLOCK"));
                short currentBlockStatus = c.getShort(c.getColumnIndex("CURRENT_BLOCK_STATUS"));
                String transferPath = c.getString(c.getColumnIndex("TRANSFER_PATH"));
                String outPath = c.getString(c.getColumnIndex("LOCAL_PATH"));
                short requestId = c.getShort(c.getColumnIndex("TRANSFER_REQUEST_ID"));
                d.a.a.b.d_2 nt = d.a.a.b.d_2.a(c.getInt(c.getColumnIndex("CHANNEL_TYPE")));

                RandomAccessFile raf;
                File incomingFile = new File(transferPath);
                com.belvaren.log.AppLogger.debug(TAG, "Received file path: " + incomingFile.getAbsolutePath());
                com.belvaren.log.AppLogger.debug(TAG, "handleIncomingTransferData packetsReceived: " + packetsReceived);
                com.belvaren.log.AppLogger.debug(TAG, "handleIncomingTransferData packetCount: " + packetCount);
                com.belvaren.log.AppLogger.debug(TAG, "handleIncomingTransferData bytesReceived: " + bytesReceived);
                com.belvaren.log.AppLogger.debug(TAG, "handleIncomingTransferData byteCount: " + byteCount);
                com.belvaren.log.AppLogger.debug(TAG, "handleIncomingTransferData packetSize: " + packetSize);
                com.belvaren.log.AppLogger.debug(TAG, "handleIncomingTransferData currentBlock: " + currentBlock);
                com.belvaren.log.AppLogger.debug(TAG, "handleIncomingTransferData currentBlockStatus: " +
                        currentBlockStatus);

                // If it's not in the current block, ignore the packet
                int packetOffset = dataMessage.getSequenceNumber() - currentBlock;
                // Packets are taken in windows of five sequence numbers starting at currentBlock.
                // For example, with currentBlock 10, sequence numbers 10 to 14 are in the window,
                // and 12 gives offset 2.
                boolean isInBlock = packetOffset >= 0 && packetOffset < 5;

                if (!isInBlock) {

                    if (!isInBlock && dataMessage.isAckRequested()) {
                        // A packet outside the window that asks for an ACK is acknowledged. The
                        // next expected window is moved to start just after it, with the received
                        // counts unchanged.
                        short nextPacket = (short) (dataMessage.getSequenceNumber() + 1);
                        com.belvaren.cmdb.CmdbUtils.addRequest(this, dataMessage.getSequenceNumber(),
                                ackTypeFor(nt), dataMessage.getTransferId());
                        com.belvaren.cmdb.CmdbUtils.updateTransferProgress(this, id, packetsReceived,
                                bytesReceived, nextPacket, (short) 0);
                    }
                    return;
                }

                // A missing temporary file drops the packet silently, with no ACK.
                if (!incomingFile.exists()) {
                    return;
                }
                raf = mReadFileHandles.get(dataMessage.getTransferId());

                // The handle map is empty after a restart, so the partial file is reopened in "rw"
                // mode. If reopening fails, raf stays null and the packet is dropped without any
                // progress update.
                if (raf == null) {
                    com.belvaren.log.AppLogger.debug(TAG, "RAF needs to be created.  Did we restart?");
                    try {
                        raf = new RandomAccessFile(incomingFile, "rw");
                        mReadFileHandles.put(dataMessage.getTransferId(), raf);
                    } catch (FileNotFoundException fnfe) {
                        com.belvaren.log.AppLogger.errorWithStackTrace(TAG, "Unable to recreate RAF! ", fnfe);
                    }
                }

                try {
                    if (raf != null) {
                        com.belvaren.log.AppLogger.debug(TAG, "Writing data to file: " + dataMessage.getData().length);
                        // The file position comes from the sequence number times the packet size,
                        // so packets can arrive in any order. Sequence 3 with packetSize 200 is
                        // written at byte 600.
                        raf.seek(dataMessage.getSequenceNumber() * packetSize);
                        raf.write(dataMessage.getData());

                        // Update the block status
                        short mask = (short) (0x0001 << packetOffset);
                        if ((currentBlockStatus & mask) == 0) {
                            packetsReceived++;
                            bytesReceived += dataMessage.getData().length;
                        }
                        currentBlockStatus |= mask;

                        // Check if the ACK was requested.
                        if (dataMessage.isAckRequested()) {
                            com.belvaren.log.AppLogger.debug(TAG, "ACK requested, resetting block info.");
                            com.belvaren.cmdb.CmdbUtils.addRequest(this, dataMessage.getSequenceNumber(),
                                    ackTypeFor(nt), dataMessage.getTransferId());

                            if (dataMessage.getSequenceNumber() == currentBlock) {
                                currentBlock++;
                                // An ACK at the window start slides the window by one packet. The
                                // slot bits shift down to match, so a status of 0x0006 at block 10
                                // becomes 0x0003 at block 11.
                                currentBlockStatus = (short) (currentBlockStatus >>> 1);
                            } else {
                                com.belvaren.log.AppLogger.debug(TAG, "Protocol error!  Ack requested for packet in middle" +
                                        " of block! Block: " + currentBlock + " Packet: " + dataMessage.getSequenceNumber());
                                // This returns before updateTransferProgress. The data was already
                                // written, but the new counts and bit for this packet are not
                                // saved.
                                return;
                            }
                            com.belvaren.cmdb.CmdbUtils.updateTransferProgress(this, id, packetsReceived,
                                    bytesReceived, currentBlock, currentBlockStatus);
                        } else if (packetsReceived == packetCount) { // Check if the file has been fully received.
                            com.belvaren.log.AppLogger.debug(TAG, "Done with file");
                            com.belvaren.cmdb.CmdbUtils.addRequest(this, dataMessage.getSequenceNumber(),
                                    ackTypeFor(nt), dataMessage.getTransferId());
                            com.belvaren.cmdb.CmdbUtils.updateTransferProgress(this, id, packetsReceived, bytesReceived,
                                    currentBlock, currentBlockStatus);
                            // Order matters here. The ACK and progress are saved first, then the
                            // handle is closed and dropped. Only then is the transfer row deleted
                            // and the temporary file copied to LOCAL_PATH.
                            raf.close();
                            mReadFileHandles.remove(dataMessage.getTransferId());

                            com.belvaren.cmdb.CmdbUtils.deleteTransfer(this, id);
                            File finalFile = new File(outPath);
                            copyFile(incomingFile, finalFile);
                            // The transfer's request id goes into the parameter named seqNumber.
                            handleReceivedFile(finalFile, requestId);
                        } else if (currentBlockStatus == 0x001F) {
                            com.belvaren.log.AppLogger.debug(TAG, "Received 5 packets, send ACK and wait.");
                            com.belvaren.cmdb.CmdbUtils.addRequest(this, dataMessage.getSequenceNumber(),
                                    ackTypeFor(nt), dataMessage.getTransferId());
                            com.belvaren.cmdb.CmdbUtils.updateTransferProgress(this, id, packetsReceived, bytesReceived,
                                    (short) (currentBlock + 5), (short) 0);
                        } else {
                            com.belvaren.cmdb.CmdbUtils.updateTransferProgress(this, id, packetsReceived, bytesReceived,
                                    currentBlock, currentBlockStatus);
                        }
                    }
                } catch (IOException ioe) {
                    com.belvaren.log.AppLogger.errorWithStackTrace(TAG, "Error accessing incoming file!  ", ioe);
                }
            }
        } finally {
            // The cursor is closed on every path, including the early returns.
            if (c != null && !c.isClosed()) c.close();
        }
    }

    private void copyFile(File source, File dest) throws IOException {
        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(source));
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(dest));

        byte[] buffer = new byte[10000];
        int read = bis.read(buffer);
        while (read != -1) {
            bos.write(buffer, 0, read);
            read = bis.read(buffer);
        }

        bos.close();
        bis.close();
        // The source is deleted only after a full copy. An IOException leaves it in place.
        source.delete();
    }

    /**
     * Handles a received FES file.
     */
    private void handleFesFile(@H File file) {
        String fileName = file.getName();
        com.belvaren.log.AppLogger.debug(TAG, "Received FES file: " + fileName);
        List<File> fes = new ArrayList<>();
        if (fileName.toLowerCase().endsWith(".zip")) {
            fes = com.belvaren.fes.FesFiles.listTimestampedFiles(dbHelper, file);
        } else {
            fileName = com.belvaren.util.ZipFileUtils.insertBeforeExtension(file.getName(),
                    com.belvaren.fes.FesFiles.timestampSuffix());
            File destFile = new File(com.belvaren.fes.db.FesContract.INBOX_DIR, fileName);

            if (file.renameTo(destFile)) {
                fes.add(file);
                dbHelper.insertInboxFile(file);
                com.belvaren.log.AppLogger.debug(TAG, "Inbound FES file moved to Inbox folder successfully.");
            } else {
                com.belvaren.log.AppLogger.debug(TAG, "Inbound FES file could not be moved to the inbox folder.");
            }
        }

        if (clientType2048Messenger != null) {
            Message msg = Message.obtain(null, 10);
            Bundle bundle = new Bundle();
            // The list is sent as one string such as "[a, b]". If the inbox move failed, it is
            // sent as "[]".
            bundle.putString("key_file_name", Arrays.toString(fes.toArray()));
            msg.setData(bundle);

            try {
                clientType2048Messenger.send(msg);
            } catch (RemoteException e) {
                com.belvaren.log.AppLogger.debug(TAG, "RemoteException sending email to client: " + e);
            }

        }

    }

    /**
     * Handle newly received file.
     */
    private void handleReceivedFile(File file, short seqNumber) {
        String weatherForecast = "";
        if (file == null) {
            com.belvaren.log.AppLogger.error(TAG, "Null file passed!");
            return;
        }

        if (!file.exists()) {
            com.belvaren.log.AppLogger.error(TAG, "Can't find file: " + file.getAbsolutePath());
            return;
        }

        // handle a received FES file
        if (seqNumber == 17989) {
            handleFesFile(file);
            return;
        }

        String fileName = file.getName();
        com.belvaren.log.AppLogger.debug(TAG, "Handling received file: " + file.getAbsolutePath());
        if (fileName.startsWith("WEATHER_REPORT_")) {
            boolean sentSms = false;

            int idEndIndex = fileName.indexOf('.');
            // "WEATHER_REPORT_" is 15 characters long. Index 16 or more means at least one
            // character comes after the prefix and before the first dot. For
            // "WEATHER_REPORT_42.txt" the id is "42". A name failing this check is deleted without
            // being handled.
            if (idEndIndex > 15) {
                int weatherId = 0;
                int idStartIndex = fileName.lastIndexOf("_") + 1;
                try {
                    String idString = fileName.substring(idStartIndex, idEndIndex);
                    // An id that does not parse leaves weatherId at 0, and the report is still
                    // delivered.
                    weatherId = Integer.parseInt(idString);
                } catch (Exception e) {
                }

                try {
                    if (fileName.toLowerCase().endsWith(".zip")) {
                        weatherForecast = new ZipUtils().readFirstEntry(file);
                        if (weatherForecast == null) {
                            weatherForecast = "";
                        }

                    } else {
                        BufferedInputStream reader = new BufferedInputStream(new FileInputStream(file));
                        // The whole file is read in one call, into a buffer sized from
                        // file.length().
                        byte[] data = new byte[(int) file.length()];
                        reader.read(data, 0, (int) file.length());
                        reader.close();
                        weatherForecast = new String(data, StandardCharsets.UTF_8);
                    }
                } catch (IOException ioe) {
                    com.belvaren.log.AppLogger.errorWithStackTrace(TAG, "Error opening file: " + fileName, ioe);
                }

                if (clientMessenger != null) {
                    Message msg = Message.obtain(null, 6);
                    Bundle bundle = new Bundle();
                    bundle.putLong("key_weather_id", weatherId);
                    bundle.putString("key_weather_forecast", weatherForecast);
                    msg.setData(bundle);

                    try {
                        clientMessenger.send(msg);
                        // Only delivery to clientMessenger counts as sent. A report sent to
                        // fallbackMessenger is still stored below as a type 1 task.
                        sentSms = true;
                    } catch (RemoteException e) {
                        com.belvaren.log.AppLogger.debug(TAG, "RemoteException sending email to client: " + e);
                    }
                } else if (fallbackMessenger != null) {
                    Message msg = Message.obtain(null, 6);
                    Bundle bundle = new Bundle();
                    bundle.putLong("key_weather_id", weatherId);
                    bundle.putString("key_weather_forecast", weatherForecast);
                    msg.setData(bundle);

                    try {
                        fallbackMessenger.send(msg);
                    } catch (RemoteException e) {
                        com.belvaren.log.AppLogger.debug(TAG, "RemoteException sending email to client: " + e);
                    }
                }

                if (!sentSms) {
                    // Store the weather id and data until we can do something with it.
                    CmdbUtils.addTask(CMService.this, 1, CmdbUtils.addWeatherMessage(
                            CMService.this, weatherId, 1, weatherForecast));
                    refreshWeatherData(CmdbUtils.countTasksTypeOne(CMService.this));
                }
            }
            // The report file is deleted whatever happened above, including when its name failed
            // the id check.
            file.delete(); // Keep things tidy
        } else if (fileName.startsWith("ARGOS")) {
            handleArgosFile(file);

        } else {
            com.belvaren.log.AppLogger.debug(TAG, "Handling file: " + fileName);

            // try to extract the file, it could be a zip
            File updateDir = new File(com.belvaren.AppConstants.ODK_UPDATE_DIR_PATH);
            updateDir.mkdirs();

            if (fileName.toLowerCase().endsWith(".zip")) {

                try {
                    ZipInputStream zis = new ZipInputStream(new FileInputStream(file));
                    ZipEntry entry = zis.getNextEntry();
                    while (entry != null) {
                        if (!entry.isDirectory()) {

                            com.belvaren.log.AppLogger.debug(TAG, "Trying to unzip: " + entry.getName());
                            com.belvaren.log.AppLogger.debug(TAG, "updateDir: " + updateDir);
                            com.belvaren.log.AppLogger.debug(TAG, "File path: " + updateDir.getAbsolutePath());

                            File destFile = new File(updateDir, entry.getName());
                            // Skip entries whose path would end up outside the update folder
                            if (!destFile.getCanonicalPath().startsWith(updateDir.getCanonicalPath() + File.separator)) {
                                com.belvaren.log.AppLogger.error(TAG, "Skipping zip entry outside update folder: " + entry.getName());
                                entry = zis.getNextEntry();
                                continue;
                            }
                            destFile.getParentFile().mkdirs();

                            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(destFile));

                            int read = 0;
                            byte[] buffer = new byte[10000];
                            // Reading goes on until read returns -1 at the end of the entry, and
                            // that last -1 is also logged.
                            do {
                                read = zis.read(buffer, 0, 10000);
                                if (read > 0) bos.write(buffer, 0, read);
                                com.belvaren.log.AppLogger.debug(TAG, "Read " + read + " of " + entry.getSize() + " bytes." +
                                        "");
                            } while (read > 0);

                            bos.close();

                            // Close the current entry
                            zis.closeEntry();
                            com.belvaren.log.AppLogger.debug(TAG, "destFile name: " + destFile.getName());
                            com.belvaren.log.AppLogger.debug(TAG, "destFile path : " + destFile.getAbsolutePath());
                        }
                        entry = zis.getNextEntry();
                    }
                    zis.close();	// Close and cleanup
                } catch (IOException ioe) {
                    com.belvaren.log.AppLogger.errorWithStackTrace(TAG, "Error unzipping file: " + fileName + " : ", ioe);
                }

                // The zip is deleted even if extraction stopped on an IOException.
                file.delete();

            } else {
                file.renameTo(new File(updateDir, file.getName()));
            }

            // Only fallbackMessenger is told about update files, with what 10 and the original
            // file name.
            if (fallbackMessenger != null) {
                Message msg = Message.obtain(null, 10);
                Bundle bundle = new Bundle();
                bundle.putString("key_file_name", fileName);
                msg.setData(bundle);

                try {
                    fallbackMessenger.send(msg);
                } catch (RemoteException e) {
                    com.belvaren.log.AppLogger.debug(TAG, "RemoteException sending email to client: " + e);
                }
            }
        }
    }

    private void sendRequestUpdate(Messenger messenger, Bundle bundle) {
        if (messenger != null) {
            // Message what 2 carries the request update bundle to the client.
            Message msg = Message.obtain(null, 2);
            msg.setData(bundle);

            try {
                messenger.send(msg);
            } catch (RemoteException e) {
                com.belvaren.log.AppLogger.errorWithStackTrace(TAG, "Error sending response to send email: ", e);
            }
        } else {
            com.belvaren.log.AppLogger.error(TAG, "Cannot send request update, messenger null");
        }
    }

    private boolean sendAdminCommand(short cmd, final int requestId, final String successMessage, final String errorMessage) {
        if (thoriumId > 0) {
            fallbackThoriumId = thoriumId;
        } else {
            // A positive thoriumId field wins. Otherwise the stored preference is parsed, with "0"
            // as the default, and Integer.valueOf throws on a non-numeric value.
            fallbackThoriumId = Integer.valueOf(adminSettings.getThoriumId("0"));
        }
        com.belvaren.log.AppLogger.debug(TAG, "Thorium Id in Admin Commands is  " + fallbackThoriumId);

        String sendTo = adminSettings.getUserEmail("");
        com.belvaren.log.AppLogger.debug(TAG, "Email in Admin Commands is  " + sendTo);

        // This reports true unless sendAdminResponse throws JSONException.
        boolean sent = true;
        try {
            sent = com.belvaren.webservice.ThoriumClient.sendAdminResponse(cmd, requestId, fallbackThoriumId, sendTo,
                    successMessage, errorMessage);
        } catch (JSONException e) {
            sent = false;
            e.printStackTrace();
        }
        return sent;

    }

    /**
     * Picks the form name for the current body format: "notify" for notifications,
     * the configured form for e-forms and none for free-form messages.
     */
    private String resolveFormName(String formName) {
        com.belvaren.email.body.format.BodyFormat format = formSettings.getBodyFormat();
        if (format != null) {
            switch (format) {
                case NOTIFY:
                    formName = "notify";
                    break;
                case EFORM:
                    return formSettings.getFormName();
                case FREEFORM:
                    return null;
                default:
                    break;
            }
        }
        // A null or other format returns the given name unchanged.
        return formName;
    }

    private class AdminResultListener implements AdminResultCallback {
        private short requestId;
        private byte command;

        public AdminResultListener(short requestId, byte command) {
            this.requestId = requestId;
            this.command = command;
        }

        @Override
        public void onCommandResult(int result, final String msg, final String filename) {
            Log.d(TAG, "CMService onCommandResult");
            // Commands 1 and 11 produce no -4 result request. For every command, the result is
            // only logged.
            if ((command != 1) && (command != 11)) {
                // The result, command and request id are packed into one number. Result 1, command
                // 3 and request 5 give 0x10000000 + 0x3000000 + 5 = 0x13000005.
                long ackData = (long) (0x10000000 * result) + command * 0x1000000 + requestId;
                com.belvaren.cmdb.CmdbUtils.addRequest(CMService.this, 0L,
                        -4, result == 0 ? filename : msg, ackData);
            }
            com.belvaren.log.AppLogger.debug(TAG, "AdminResultListener mCommand " + command);
            com.belvaren.log.AppLogger.debug(TAG, "AdminResultListener mRequestId " + requestId);
            com.belvaren.log.AppLogger.debug(TAG, "AdminResultListener message " + msg);
            com.belvaren.log.AppLogger.debug(TAG, "AdminResultListener filename " + filename);
        }
    }

    @Override
    public void onStatusChanged(final String provider, final int status, final Bundle extras) {
    }

    @Override
    public void onProviderEnabled(final String provider) {
    }

    @Override
    public void onProviderDisabled(final String provider) {
    }


}
