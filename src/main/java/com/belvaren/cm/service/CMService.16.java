package com.belvaren.cm.service;
import android.app.Service;
import android.database.Cursor;
import android.location.LocationListener;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import androidx.annotation.Y;
import androidx.appcompat.app.AlertDialog;
import com.belvaren.alert.db.AlertDb;
import com.belvaren.alert.db.LocationDao;
import com.belvaren.alert.db.SubmissionDao;
import com.belvaren.contact.model.Alert;
import com.belvaren.contact.model.VesselLocation;
import com.belvaren.cmdb.CmdbUtils;
import com.belvaren.message.DataMessage;
import com.belvaren.message.ExtendedDataMessage;
import com.belvaren.message.FreeFormMessage;
import com.belvaren.log.AppLogger;
import com.belvaren.permission.PermissionHelper;
import com.belvaren.util.DialogUtils;

import app.iridium.model.NetworkType;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Map;

public class CMService
   extends Service
   implements Runnable,
   Handler.Callback,
   LocationListener {
   
   @Y
   private static final b.v.a.a.a_2 lock;
   
   private static final String WAKE_LOCK_TAG = "KeepCMServiceWakeLock";
   private static final int MAX_RETRIES2 = 3;
   private static final int ALERT_TYPE_MASK = 31;
   static final String TAG;

   private volatile Handler handler;
   private long cmId = -1L;
   /**
    * Stays -1 until set; processNextTransferBlock looks up the transfer by it.
    */
   private long currentRefId = -1L;

   private Messenger clientMessenger3;
   /**
    * Incoming temp files, keyed by transfer id.
    */
   private Map<Short, RandomAccessFile> mReadFileHandles;
   /**
    * Outgoing files, closed and removed once a transfer completes.
    */
   private Map<Short, RandomAccessFile> openFiles;

   Messenger formReplyTo;
   Messenger clientType8Messenger;
   Messenger fallbackMessenger;
   
   /**
    * Closes the passed cursor in finally on every path. Type 0 rows use alertIndexId as the client
    * id. Other types take the client id of the parent alert and keep -1 if the alert or its parent
    * is missing.
    */
   private void processNextAlertBlock2(Cursor cursor, short alertIndexId, FreeFormMessage message) {
      AppLogger.debug(CMService.TAG, "Inside processNextAlertBlock()");

      try {
         if (cursor.moveToFirst()) {
            AppLogger.debug(CMService.TAG, "Found DB entry for Alert: " + (int) alertIndexId);
            long id = cursor.getLong(cursor.getColumnIndex("_ID"));
            int type = cursor.getInt(cursor.getColumnIndex("MESSAGE_TYPE"));
            int packetCount = cursor.getInt(cursor.getColumnIndex("TOTAL_PACKETS"));
            int status = cursor.getInt(cursor.getColumnIndex("SEQUENCE"));
            long clientId = -1L;

            if (type == 0) {
               clientId = alertIndexId;
               // Processing stops silently when the parent alert has status 2.
               if (!shouldProcessAlert(type, clientId)) {
                  return;
               }
            }
            else {
               Alert alert = AlertDb.getAlert(this, alertIndexId);
               if (alert != null) {
                  Alert parentAlert = AlertDb.getParentAlert(this, alert.getParentId().longValue());
                  if (parentAlert != null) {
                     clientId = parentAlert.getClientId();
                  }
               }
            }

            // SEQUENCE equal to TOTAL_PACKETS means every packet of the alert was sent.
            if (packetCount == status) {
               AppLogger.debug(CMService.TAG, "Alert complete: " + clientId);
               Cursor cursor2 = CmdbUtils.getRequestByClientId(this, clientId);
               try {
                  if (cursor2 == null) {
                     return;
                  }

                  if (!cursor2.moveToFirst()) {
                     AppLogger.error(CMService.TAG, "No associated entry in request DB for Alert: " + clientId);
                     return;
                  }

                  long cmId = cursor2.getLong(cursor2.getColumnIndex("_ID"));
                  int msgType = cursor2.getInt(cursor2.getColumnIndex("TYPE"));

                  // The request is completed and the alert row deleted before the report time is
                  // written.
                  CmdbUtils.completeRequest(this, cmId);
                  CmdbUtils.deleteAlertEntry(this, id);
                  long lastLocTime2 = 0L;
                  Alert alert;
                  // The report time comes from the message date, falling back to the last stored
                  // location. When neither exists it stays 0 and no time is written.
                  if (message != null && message.getDate() != null) {
                     lastLocTime2 = message.getDate().getTime();
                  }
                  else {
                     VesselLocation loc = LocationDao.getLastLocation(this);
                     if (loc != null) {
                        lastLocTime2 = loc.getTime();
                     }
                  }

                  if (lastLocTime2 != 0L) {
                     if (type == 0) {
                        AlertDb.setAlertReportTime(this, clientId, Long.valueOf(lastLocTime2));
                     }
                     else {
                        AlertDb.setClientAlertReportTime(this, clientId, Long.valueOf(lastLocTime2));
                     }
                  }

                  if (type == 0) {
                     alert = AlertDb.getAlert(this, clientId);
                  }
                  else {
                     alert = AlertDb.getAlertByClientId(this, clientId);
                  }

                  // Status 0 skips this block and status 1 is finished. For any nonzero status,
                  // PDR reporting is restored once no active alert remains.
                  if (alert != null && alert.getStatus().intValue() != 0) {
                     if (alert.getStatus().intValue() == 1) {
                        AlertDb.finishAlert(this, alert.getId());
                     }

                     if (DialogUtils.isNewPdrReporting() && !AlertDb.hasActiveAlert(this)) {
                        AppLogger.info(CMService.TAG, "PDR reporting is set to the old version because an alerthas been ended or canceled.");
                        this.restorePdrReporting();
                     }
                  }

                  if (alert != null && alert.isSuccessPromptEnabled() && alert.isSuccessful()) {
                     if (PermissionHelper.canDrawOverlays(this)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(new b.a.d.d_2(this, com.belvaren_marlin.R.style.Theme_clsa));
                        AlertDialog dialog = builder.create();
                        if (dialog != null && dialog.getWindow() != null) {
                           dialog.setCancelable(false);
                           dialog.setCanceledOnTouchOutside(false);
                           dialog.setTitle(this.getString(com.belvaren_marlin.R.string.alert_prompt_alert_successful_title));
                           dialog.setMessage(this.getString(com.belvaren_marlin.R.string.alert_prompt_alert_successful_message));
                           // -1 is the positive button.
                           dialog.setButton(-1, this.getString(com.belvaren_marlin.R.string.alert_text_ok), new NoOpDialogListener(this));
                           DialogUtils.showDialog(dialog);
                        }
                     }
                     else {
                        AppLogger.warning(CMService.TAG, "No SYSTEM_ALERT permission");
                     }

                     // Type 2 is the default notification sound.
                     MediaPlayer mp = MediaPlayer.create(this, RingtoneManager.getDefaultUri(2));
                     mp.start();
                  }

                  // Type 18 requests reply with status 5 to clientMessenger3, or to
                  // fallbackMessenger when that is null. The method returns after the send even if
                  // the send threw.
                  if ((msgType & '\uffff') == 18) {
                     Messenger msgr = this.clientMessenger3 != null ? this.clientMessenger3 : (this.fallbackMessenger != null ? this.fallbackMessenger : null);
                     if (msgr != null) {
                        Bundle data = new Bundle();
                        data.putInt("key_request_status", 5);
                        data.putLong("key_cm_id", cmId);
                        data.putLong("key_client_id", clientId);
                        data.putInt("key_request_type", 18);
                        Message msg = Message.obtain((Handler)null, 2);
                        msg.setData(data);

                        try {
                           msgr.send(msg);
                        }
                        catch (RemoteException ex) {
                           AppLogger.errorWithStackTrace(CMService.TAG, "Error sending response Alert ACK: ", ex);
                        }

                        AppLogger.debug(CMService.TAG, "Alert ACK handling successful");
                        return;
                     }

                     AppLogger.debug(CMService.TAG, "Problem finishing off Alert, client is null");
                  }
               }
               finally {
                  if (cursor2 != null) {
                     cursor2.close();
                  }
                  
               }
            }
            else {
               // Partially sent alert. A REF_ID of 0 is treated as no reference, so nothing is
               // cancelled or reset.
               AppLogger.debug(CMService.TAG, "Some Alert Packets did not send. Sent: " + status + " Total: " + packetCount);
               Cursor cursor2 = CmdbUtils.getRequestByClientId(this, clientId);

               try {
                  if (cursor2 == null || !cursor.moveToFirst()) {
                     AppLogger.debug(CMService.TAG, "Error retrieving Alert request from DB");
                     return;
                  }

                  Short refId = cursor.getShort(cursor.getColumnIndex("REF_ID"));
                  Long alertId = cursor.getLong(cursor.getColumnIndex("_ID"));
                  if (refId != null && refId != 0) {
                     CmdbUtils.cancelByRefId(this, refId);
                     CmdbUtils.resetRequest(this, this.cmId);
                     AlertDb.setAlertState(this, clientId, alertId, 1);
                  }
               }
               finally {
                  if (cursor2 != null) {
                     cursor2.close();
                  }
                  
               }
               return;
            }
         }
         else {
            AppLogger.error(CMService.TAG, "No entries in DB for Alert: " + (int) alertIndexId);
         }

         return;
      }
      finally {
         if (cursor != null) {
            cursor.close();
         }
         
      }
   }

   /**
    * Both paths are made canonical first, so ".." segments and symbolic links are resolved before
    * the prefix test. A null base is treated as the current directory, and any IOException counts
    * as outside. A file equal to the base itself returns false, because the prefix always ends in
    * a separator.
    */
   private static boolean isInsideFolder(File base, File file) {
      try {
         String basePath = (base != null ? base : new File("")).getCanonicalPath();
         String filePath = file.getCanonicalPath();
         // The trailing separator keeps sibling folders from matching, e.g. base "/x/files" gives
         // prefix "/x/files/", so "/x/files2/a" is rejected while "/x/files/a" passes.
         String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
         return filePath.startsWith(prefix);
      }
      catch (IOException ex) {
         return false;
      }
   }

   /**
    * Only type 0 is checked. It returns false when the parent alert has status 2 and true when the
    * alert or its parent is missing.
    */
   private boolean shouldProcessAlert(int type, long clientId) {
      if (type == 0) {
         Alert alert = AlertDb.getAlert(this, clientId);
         if (alert != null) {
            Alert parentAlert = AlertDb.getParentAlert(this, alert.getParentId().longValue());
            if (parentAlert != null && parentAlert.getStatus().intValue() == 2) {
               return false;
            }
         }
      }

      return true;
   }

   /**
    * Pending -2 messages, the ones scheduled while waiting for this reply, are cleared first. The
    * sequence number is the text between "SQ/" and the next "/", e.g. "SQ/42/ACK" gives "42".
    */
   private void handleErsAck(byte[] pdu) {
      handler.removeMessages(-2);

      String msg = new String(pdu);
      AppLogger.debug(CMService.TAG, "Received ERS ACK for transfer: " + msg);
      String sqNum;
      if (msg.contains("SQ/")) {
         int start = msg.indexOf("SQ/") + 3;
         int end = msg.indexOf("/", start);
         sqNum = msg.substring(start, end);
         AppLogger.debug(CMService.TAG, "Received ERS ACK for sequence number: " + sqNum);
      }
      else {
         return;
      }

      // Status reported to the client when the reply holds neither ACK nor NAK
      int requestStatus = 3;

      long cmId = SubmissionDao.getRequestIdBySequence(this.getApplicationContext(), sqNum);

      // A result of -1 means no request matches the sequence number.
      if (cmId != -1L) {
         short handle = CmdbUtils.getTransferHandle(this.getApplicationContext(), cmId);
         Cursor cursor = CmdbUtils.getOutgoingTransfer(this, (int) handle);
         AppLogger.debug(CMService.TAG, "Found DB entry for transfer: " + (int) handle + " client: " + cmId);
         if (cursor != null) {
            try {
               if (cursor.moveToFirst()) {
                  AppLogger.debug(CMService.TAG, "Found DB entry for transfer: " + (int) handle);
                  long cmId2 = cursor.getLong(cursor.getColumnIndex("_ID"));
                  int packetsTotal = cursor.getInt(cursor.getColumnIndex("PACKET_COUNT"));
                  int packetsReceived = cursor.getInt(cursor.getColumnIndex("PACKETS_RECEIVED"));
                  int currentBlockStatus = cursor.getInt(cursor.getColumnIndex("CURRENT_BLOCK_STATUS"));
                  AppLogger.debug(CMService.TAG, "Process next transfer block: " + packetsReceived + " " + currentBlockStatus);
                  // The ACK is only acted on when CURRENT_BLOCK_STATUS is 5, which the log text
                  // names as waiting for ACK.
                  if (currentBlockStatus != 5) {
                     AppLogger.error(CMService.TAG, "In processNextTransferBlock but not waiting for ACK!");
                     cursor.close();
                     return;
                  }

                  // When every packet is received, the outgoing file handle is closed and dropped
                  // and the client gets a reply. Otherwise the transfer is rewound to
                  // packetsReceived and another -2 message is scheduled.
                  if (packetsTotal == packetsReceived) {
                     AppLogger.debug(CMService.TAG, "Transfer complete: " + (int) handle);
                     if (this.openFiles.containsKey(handle)) {
                        try {
                           RandomAccessFile raf = this.openFiles.get(handle);
                           raf.close();
                        }
                        catch (IOException ignored) {
                        }

                        this.openFiles.remove(handle);
                     }

                     Cursor cursor2 = CmdbUtils.getRequestByTransfer(this, handle);
                     if (cursor2 != null) {
                        try {
                           if (cursor2.moveToFirst()) {
                              long cmId3 = cursor2.getLong(cursor2.getColumnIndex("_ID"));
                              long clientId = cursor2.getLong(cursor2.getColumnIndex("CLIENT_ID"));
                              int type = cursor2.getInt(cursor2.getColumnIndex("TYPE"));
                              // ACK is tested before NAK, so a reply containing both counts as
                              // ACK.
                              if (msg.contains("ACK")) {
                                 CmdbUtils.markRequestAcked(this, cmId3);
                                 requestStatus = 1;
                                 AppLogger.debug(CMService.TAG, "NEAFC return status: ACK");
                              }
                              else if (msg.contains("NAK")) {
                                 CmdbUtils.markRequestFailed(this, cmId3, "Return status from NEAFC is NAK");
                                 AppLogger.debug(CMService.TAG, "NEAFC return status: NAK");
                                 requestStatus = 2;
                              }

                              // Only the low 16 bits of TYPE are compared. Type 6 replies go to
                              // formReplyTo and all other types to clientType8Messenger. The
                              // status is 1 for ACK, 2 for NAK and 3 for neither, and a failed
                              // send is only logged.
                              Messenger client = (type & '\uffff') == 6 ? this.formReplyTo : this.clientType8Messenger;
                              if (client != null) {
                                 Bundle data = new Bundle();
                                 data.putInt("key_request_status", requestStatus);
                                 data.putLong("key_cm_id", cmId3);
                                 data.putLong("key_client_id", clientId);
                                 Message message = Message.obtain((Handler)null, 2);
                                 message.setData(data);

                                 try {
                                    client.send(message);
                                 }
                                 catch (RemoteException ex) {
                                    AppLogger.errorWithStackTrace(CMService.TAG, "Error sending response form/file transfer: ", ex);
                                 }
                              }
                           }
                        }
                        finally {
                           cursor2.close();
                        }
                     }
                  }
                  else {
                     CmdbUtils.updateTransfer(this, cmId2, packetsReceived, 0, packetsReceived, 0);
                     CmdbUtils.scheduleTransferMessage(this, -1L, -2, handle);
                  }
               }
               else {
                  AppLogger.error(CMService.TAG, "No entries in DB for transfer: " + (int) handle);
               }
            }
            finally {
               cursor.close();
            }

            return;
         }

         AppLogger.error(CMService.TAG, "Null cursor for transfer: " + (int) handle);
      }
      else {
         AppLogger.error(CMService.TAG, "No entries in DB for request: " + cmId);
      }

   }

   /**
    * Looks up the transfer by currentRefId. It only advances when the status is 5, marking the
    * block with status 6 and scheduling a -2 message with no delay.
    */
   private void processNextTransferBlock(int transferId) {
      Cursor cursor = CmdbUtils.getTransferByRequest(this, currentRefId);
      if (cursor != null) {
         try {
            if (cursor.moveToFirst()) {
               long transferCmId = cursor.getLong(cursor.getColumnIndex("TRANSFER_ID"));
               int currentBlock = cursor.getInt(cursor.getColumnIndex("CURRENT_BLOCK"));
               int currentBlockStatus = cursor.getInt(cursor.getColumnIndex("CURRENT_BLOCK_STATUS"));
               if (currentBlockStatus == 5) {
                  CmdbUtils.updateTransfer(this, transferCmId, currentBlock, 0, currentBlock, 6);
                  CmdbUtils.scheduleTransferMessage(this, 0L, -2, transferCmId);
               }
            }
         }
         finally {
            cursor.close();
         }
      }

   }

   private void handleFreeFormMessage(ExtendedDataMessage startMsg, NetworkType networkType) {
      AppLogger.debug(CMService.TAG, "Received START packet: " + startMsg.getFileName() + " " + startMsg.getMessageId() + " " + (int) startMsg.getTransferId() + " " + (int) startMsg.getPacketCount() + " " + startMsg.getFileSize() + " " + (int) startMsg.getDataLength());
      Cursor cursor = null;

      try {
         cursor = CmdbUtils.getIncomingTransfer(this, (int) startMsg.getTransferId());
         // An existing row means this START was seen before. When an ACK is requested, the ACK is
         // resent and the transfer is reset to block 1, keeping BYTES_RECEIVED.
         if (cursor != null && cursor.moveToFirst()) {
            AppLogger.debug(CMService.TAG, "Transfer already exists!");
            if (startMsg.isAckRequested()) {
               AppLogger.debug(CMService.TAG, "ACK requested.");
               CmdbUtils.scheduleTransferMessage(this, 0L, getAckStatus(networkType), startMsg.getTransferId());
               int bytesReceived = cursor.getInt(cursor.getColumnIndex("BYTES_RECEIVED"));
               CmdbUtils.updateTransfer(this, startMsg.getTransferId(), 1, bytesReceived, 1, 0);
            }
         }
         else {
            AppLogger.debug(CMService.TAG, "New transfer");
            File destDir = this.getExternalFilesDir((String)null);
            File destFile = new File(destDir, startMsg.getFileName());
            // A name that starts with the separator is rejected before the containment check. On
            // rejection the error is only logged: no ACK is scheduled and no transfer row is
            // created.
            if (startMsg.getFileName().startsWith(File.separator) || !isInsideFolder(destDir, destFile)) {
               AppLogger.error(CMService.TAG, "Bad file in received transfer: " + (int) startMsg.getTransferId() + " " + startMsg.getFileName());
            }
            else {
               if (startMsg.getPacketCount() == 1) {
                  AppLogger.debug(CMService.TAG, "Single packet file.");
                  // A repeated single-packet START for a file already on disk at the expected size
                  // is ACKed again without rewriting the file.
                  if (destFile.exists() && destFile.length() == startMsg.getFileSize()) {
                     AppLogger.debug(CMService.TAG, "File exists and is correct size.  Sending ACK.");
                     CmdbUtils.scheduleTransferMessage(this, 0L, getAckStatus(networkType), startMsg.getTransferId());
                  }
                  else {
                     AppLogger.debug(CMService.TAG, "Writing data to file, length: " + startMsg.getData().length);

                     try {
                        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(destFile));
                        bos.write(startMsg.getData());
                        bos.close();
                        this.handleReceivedFile(destFile, startMsg.getFileType());
                     }
                     catch (IOException ex) {
                        AppLogger.errorWithStackTrace(CMService.TAG, "Unable to write file: ", ex);
                     }
                     finally {
                        // The ACK is scheduled in finally, so the sender is acknowledged even when
                        // the write fails.
                        CmdbUtils.scheduleTransferMessage(this, 0L, getAckStatus(networkType), startMsg.getTransferId());
                     }
                  }
               }
               else {
                  // For a multi-packet file the data is collected in a temp file. Its handle is
                  // stored by transfer id before the first write so that later data packets can
                  // find it.
                  RandomAccessFile raf = this.mReadFileHandles.get(startMsg.getTransferId());
                  if (raf != null) {
                     AppLogger.debug(CMService.TAG, "RAF exists!");
                     if (startMsg.isAckRequested()) {
                        long transferId = cursor.getLong(cursor.getColumnIndex("_ID"));
                        CmdbUtils.updateTransfer(this, transferId, 1, startMsg.getDataLength(), 1, 0);
                        CmdbUtils.scheduleTransferMessage(this, 0L, getAckStatus(networkType), startMsg.getTransferId());
                     }
                  }
                  else {
                     AppLogger.debug(CMService.TAG, "Creating temp file for reception.");

                     try {
                        File tempFile = File.createTempFile("RECEIVED_", (String)null);
                        AppLogger.debug(CMService.TAG, "Writing transfer " + (int) startMsg.getTransferId() + " to " + tempFile.getAbsolutePath());
                        raf = new RandomAccessFile(tempFile, "rw");
                        this.mReadFileHandles.put(startMsg.getTransferId(), raf);
                        raf.write(startMsg.getData());
                        // A result of -1 means the row was not inserted. In that case no ACK is
                        // sent and queued packets stay in place.
                        long transferId = CmdbUtils.insertIncomingTransfer(this, tempFile.getAbsolutePath(), destFile.getAbsolutePath(), true, startMsg.getTransferId(), startMsg.getFileType(), startMsg.getPacketCount(), startMsg.getDataLength(), startMsg.getFileSize(), networkType);
                        if (transferId != -1L) {
                           if (startMsg.isAckRequested()) {
                              AppLogger.debug(CMService.TAG, "ACK requested.  Sending ACK.");
                              CmdbUtils.updateTransfer(this, transferId, 1, startMsg.getDataLength(), 1, 0);
                              CmdbUtils.scheduleTransferMessage(this, 0L, getAckStatus(networkType), startMsg.getTransferId());
                           }
                           else {
                              AppLogger.debug(CMService.TAG, "Updating transfer DB.");
                              // This differs from the ACK branch only in the last two
                              // updateTransfer arguments, 0 and 1 instead of 1 and 0.
                              CmdbUtils.updateTransfer(this, transferId, 1, startMsg.getDataLength(), 0, 1);
                           }

                           // Data packets that arrive before their START are queued by transfer
                           // id. They are replayed only once the transfer row exists, then deleted
                           // so they are never replayed twice.
                           ArrayList<DataMessage> dataMessages = CmdbUtils.getQueuedDataPackets(this, startMsg.getTransferId());
                           if (dataMessages != null && dataMessages.size() > 0) {
                              for (DataMessage message : dataMessages) {
                                 this.handleTransferData(message);
                              }

                              CmdbUtils.deleteQueuedDataPackets(this, startMsg.getTransferId());
                           }
                        }
                     }
                     catch (IOException ex) {
                        AppLogger.errorWithStackTrace(CMService.TAG, "Unable to write file: ", ex);
                        if (cursor != null) {
                           cursor.close();
                        }
                     }
                  }
               }
            }
         }
      }
      finally {
         if (cursor != null && !cursor.isClosed()) {
            cursor.close();
         }

      }
   }
}
