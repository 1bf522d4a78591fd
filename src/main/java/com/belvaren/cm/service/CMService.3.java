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
import cls.thoriumx.IridiumServiceAPI.MessageSendingState;
import com.belvaren.payload.CursorRecord;
import com.belvaren.cmdb.CmdbUtils;
import com.belvaren.log.AppLogger;
import com.belvaren.util.BeaconPreferences;

import fr.mellaren.thorium.exception.ThoriumException;
import fr.mellaren.thorium.services.impl.BaseThoriumService;
import java.io.UnsupportedEncodingException;
import app.iridium.model.NetworkType;
import thorium.client.api.model.message.RawMessage;
import thorium.client.api.service.ThoriumService;

/**
 * This service sends messages through a ThoriumX device.
 *
 */
public class CMService extends Service implements Runnable, Handler.Callback, LocationListener  {
	static final String TAG;

    private static final int FLAG_ACTIVE =                1;
    private static final int FLAG_RETRY =                16;
    private static final int ALERT_TYPE_MASK = 0x1F;

    /** 15 minutes in milliseconds */
    private static final long PERIOD_15_MIN_MS = 900000L;

    private static final short MESSAGE_CODE = 1994;

    /** Bundle constant */
    private static final String KEY_TRANSFER_ID = "cmservice_key_transfer_id";


    /** The thread handler */
	private volatile Handler handler;

    /** Reply to for a send email request */
    Messenger clientMessenger2;

    /** Reply to for a send file request */
    Messenger clientType8Messenger;
    /**
     * Mirrors whether the thorium service has queued data. Clients are told only when it changes.
     */
    private boolean isUploading = false;

    /** Reply to for the fishing activities status */
    private Messenger clientType512Messenger;

    /** Reply to for a zone list request */
    private Messenger dteReplyTo;

	/** Reply to for a send form request */
	Messenger formReplyTo;

	Messenger weatherReplyTo;

    /** The thorium service instance */
    private ThoriumService thoriumService;

    /** The thorium id appropriate for this device */
    private int thoriumId;

    /** The current request being transmitted */
    private long cmId = -1;

	/** The current ref id being transmitted **/
	private long currentRefId = -1;

    /**
     * -1 means no request; otherwise the value selects the completion handling in
     * processOutgoingMessage.
     */
    private int currentRequestType = -1;

    /** The client's id */
    private long clientId = -1;

    /**
     * Polls the ThoriumX sending state once and acts on it. Returns false only while a
     * transmission is still in progress; every other outcome, including a ThoriumException,
     * returns true after the current request has been cleared or left as is.
     */
    private boolean processOutgoingMessage() {
        try {
        	// The API is initialised before hasData() and getSendingState() are queried.
        	if (thoriumService instanceof BaseThoriumService) {
            	((BaseThoriumService) thoriumService).initApi();
        	}
            // notifyTransferStatus is called only when isUploading changes, not on every poll.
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

            /** Get the message sending status */
            MessageSendingState msgStatus = thoriumService
                    .getSendingState(NetworkType.IRIDIUM);
            // When Iridium reports no state, the cellular state is used instead.
            if (msgStatus == null)
            {
                msgStatus = thoriumService
                        .getSendingState(NetworkType.CELLULAR);
            }
            AppLogger.debugWithFlag(TAG, "sendingMessage status " + msgStatus, true);
			if (msgStatus == MessageSendingState.MSG_SENDING_STATUS_SENT_OK) {
				if (isUploading) {
					isUploading = false;
					notifyTransferStatus();
				}

                // With no current request, the next pending request's _ID is treated as the one
                // just sent. If the cursor is empty, cmId stays -1, a warning is logged and no
                // completion handling runs.
                if (cmId == -1) {
                    CursorRecord cursorRecord = getNextPendingRequest();
                    Cursor cursor = null;
                    try {
                        cursor = cursorRecord.getCursor();
                        if (!cursor.isAfterLast()) {
                            cmId = cursor.getLong(cursor.getColumnIndex("_ID"));
                        } else {
                            AppLogger.warning(TAG, "No request found");
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }

                if (cmId != -1) {
                    AppLogger.debugWithFlag(TAG, "CMService Upload of message complete: "+ cmId, true);
                    // Marks the request as completed before the type-specific cleanup, so the
                    // record is marked even if a client reply fails.
                    CmdbUtils.markCompletedLogged(this, cmId);

                    Cursor c = CmdbUtils.getRequest(getApplicationContext(), cmId);
                    if (c != null && c.getCount() > 0 && c.moveToFirst()) {
                        long formId = c.getLong(c.getColumnIndex("REF_ID"));
                        Cursor cursor = CmdbUtils.getForm(getApplicationContext(), formId);

                        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                            cursor.getString(cursor.getColumnIndex("FORM_PROCESSING_FILE"));
                        }
                        if(cursor != null){
                            cursor.close();
                        }

                    }


                    if(c != null){
                        c.close();
                    }


                    // A currentRequestType of -1 (none set) matches no case and falls to default.
                    switch (currentRequestType) {
                        case -2:
                            processNextTransferPacket();
                            break;
                        // Types 5, 17 and 3 get the same handling: delete the file, then reply
                        // with what 2 and status 1.
                        case 5:
                        case 17:
							CmdbUtils.deleteFile(this, currentRefId);
                            if (clientType8Messenger != null) {
                                Bundle bundle = new Bundle();
								bundle.putInt("key_request_status", 1);
								bundle.putLong("key_cm_id", cmId);
								bundle.putLong("key_client_id", clientId);
								Message message2 = Message.obtain(null, 2);
								message2.setData(bundle);
								try {
									clientType8Messenger.send(message2);
								} catch (RemoteException e) {
									AppLogger.errorWithStackTrace(TAG,
											"Error sending response to send file: ", e);
								}
							} else {
								AppLogger.debug(TAG,
										"Null replyTo in send file request.");
							}
							break;
						case 3:
							CmdbUtils.deleteFile(this, currentRefId);
							if (clientType8Messenger != null) {
								Bundle bundle = new Bundle();
								bundle.putInt("key_request_status", 1);
								bundle.putLong("key_cm_id", cmId);
								bundle.putLong("key_client_id", clientId);
								Message message2 = Message.obtain(null, 2);
								message2.setData(bundle);
								try {
									clientType8Messenger.send(message2);
								} catch (RemoteException e) {
									AppLogger.errorWithStackTrace(TAG,
											"Error sending response to send file: ", e);
								}
							} else {
								AppLogger.debug(TAG,
										"Null replyTo in send file request.");
							}
							break;
						case 14:
							CmdbUtils.deleteZoneList(this, currentRefId);
							if (dteReplyTo != null) {
								Bundle bundle = new Bundle();
								bundle.putInt("key_request_status", 1);
								bundle.putLong("key_cm_id", cmId);
								bundle.putLong("key_client_id", clientId);
                                Message message2 = Message.obtain(null, 2);
                                message2.setData(bundle);
								AppLogger.error(TAG, "Sending ZoneList: ");
								try {
									dteReplyTo.send(message2);
								} catch (RemoteException e) {
									AppLogger.error(TAG, "Error sending response to send ZoneList: " + e);
								}
							}
							else {
								AppLogger.debug(TAG, "Null replyTo in send ZoneList request.");
							}
							break;
						case -3:
							CmdbUtils.deleteRequest(this, cmId);
							clearCurrentRequest();
						case -5:
							CmdbUtils.deleteRequest(this, cmId);
							clearCurrentRequest();
						case -4:
							CmdbUtils.deleteRequest(this, cmId);
							clearCurrentRequest();
							AppLogger.debug(TAG, "case CMConstants.CM_REQUEST_TYPE_REGISTER: delete");
							CmdbUtils.deleteEntry(this, currentRefId);
							break;
						case 1:
							AppLogger.debug(TAG, "case CMConstants.CM_REQUEST_TYPE_REGISTER: delete");
							CmdbUtils.deleteEntry(this, currentRefId);
							break;
						case 19:
							CmdbUtils.deleteRequest(this, cmId);
							clearCurrentRequest();
							break;
                        case 11:
                        case 12:
                        case 13:
                        // These types are sent as packets, with the index and count packed into
                        // currentRefId.
                        case 15: {
                            // The ref id holds the current packet index (bits 24 and up), the packet
                            // count (bits 16 to 23) and the base ref id (bits 0 to 15)
                            short currentPacket = (short) ((currentRefId & ~0xffffffL) / 16777216L);
                            short packetCount = (short) ((currentRefId & 0xff0000L) / 65536L);
                            short baseRefId = (short) (currentRefId & 0xffffL);
                            short nextPacket = (short) (currentPacket + 1);
                            // The request is deleted only after its last packet goes out. With a
                            // packetCount of 0 or 1, it is deleted after the first packet.
                            if (nextPacket < packetCount) {
                                // Rebuilds the ref id with the next packet index. For example,
                                // with baseRefId 7 and packetCount 3, packet 0 is 196615 (3*65536
                                // + 7) and packet 1 is 16973831 (16777216 + 196615).
                                currentRefId = nextPacket * 16777216 + packetCount * 65536 + baseRefId;
                                // Saves the new ref id so that the same request is sent again for
                                // the next packet instead of being removed.
                                CmdbUtils.resetRequestRef(this, cmId, currentRefId);
                            } else {
                                CmdbUtils.deleteRequest(this, cmId);
                            }
                            // Clears the current request so the next pass reads the stored ref id
                            // again rather than using this in-memory copy.
                            clearCurrentRequest();
                            break;
                        }
						case 2:
							// Weather update received
							Log.d(TAG, "CMService CM_REQUEST_TYPE_WEATHER");
							CmdbUtils.deleteWeatherRequest(this, currentRefId);
							if (weatherReplyTo != null) {
								Bundle bundle = new Bundle();
								bundle.putInt("key_request_status", 1);
								bundle.putLong("key_cm_id", cmId);
								bundle.putLong("key_client_id", clientId);
								Message message2 = Message.obtain(null, 2);
								message2.setData(bundle);
								try {
									weatherReplyTo.send(message2);
								} catch (RemoteException e) {
									AppLogger.errorWithStackTrace(TAG, "Error sending response to weather request: ", e);
								}
							} else {
								AppLogger.debug(TAG, "Null replyTo in weather request.");
							}
							break;
						case 0:
							CmdbUtils.deleteEmail(this, currentRefId);
							if (clientMessenger2 != null) {
								Bundle bundle = new Bundle();
								bundle.putInt("key_request_status", 1);
								bundle.putLong("key_cm_id", cmId);
								bundle.putLong("key_client_id", clientId);
                                Message message2 = Message.obtain(null, 2);
                                message2.setData(bundle);
								try {
									clientMessenger2.send(message2);
								} catch (RemoteException e) {
                                    AppLogger.errorWithStackTrace(TAG, "Error sending response to send email: ", e);
								}
							} else {
								AppLogger.debug(TAG,
										"Null replyTo in send email request.");
							}
							break;
						case 6:
							CmdbUtils.deleteForm(this, currentRefId);
							if (formReplyTo != null) {
								Bundle bundle = new Bundle();
								bundle.putInt("key_request_status", 1);
								bundle.putLong("key_cm_id", cmId);
								bundle.putLong("key_client_id", clientId);
								Message message2 = Message.obtain(null, 2);
								message2.setData(bundle);
								try {
									formReplyTo.send(message2);
								} catch (RemoteException e) {
									AppLogger.errorWithStackTrace(TAG,
											"Error sending response to send forml: ", e);
								}
							} else {
								AppLogger.debugWithFlag(TAG,
										"Null replyTo in send form request.", true);
							}
							break;
                        case 20:
                            // the fishing activities event has been sent out. Inform the client that
                            // the status of the transmission of fishing activities has been updated
                            if (clientType512Messenger != null) {
                                Bundle bundle = new Bundle();
                                bundle.putInt("key_request_status", 1);
                                bundle.putLong("key_cm_id", cmId);
                                bundle.putLong("key_client_id", clientId);
                                Message message2 = Message.obtain(null, 2);
                                message2.setData(bundle);
                                try {
                                    clientType512Messenger.send(message2);
                                } catch (RemoteException e) {
                                    AppLogger.error(TAG, "Error sending response to fishing activities event");
                                }
                            } else {
                                AppLogger.debug(TAG, "Fishing Activities client is not registered. Cannot send status update");
                            }
                            break;
                        case 18:
                            AppLogger.error(TAG, "Updating status and sequence number of the Alert");
                            sendPendingAlert();
                            break;
                        default:
                        	break;

                    }
                } else {
                    AppLogger.debug(TAG, "Current request id: " + cmId);
                }
                // Channels are reset and the current request is cleared after every successful
                // send, even when no request id was found.
                thoriumService.initChannels();
                clearCurrentRequest();
            } else if (msgStatus == MessageSendingState.MSG_SENDING_STATUS_FAILED) {
                if (isUploading) {
                    isUploading = false;
                    notifyTransferStatus();
                }
                AppLogger.debugWithFlag(TAG, "Transmission failed for request: " + cmId, true);
                thoriumService.initChannels();
                clearCurrentRequest();
            } else if (thoriumService.hasData() && msgStatus != MessageSendingState.MSG_SENDING_STATUS_TIMEDOUT &&
                    msgStatus != MessageSendingState.MSG_SENDING_STATUS_INVALID) {
                AppLogger.debugWithFlag(TAG, "Still waiting on transmission for: " + cmId, true);
                return false;
            } else {
                clearCurrentRequest();
            }

        } catch (ThoriumException e) {
            AppLogger.debugWithFlag(TAG, "Can't get event in processOutgoingMessage: " + e, true);
        }
        return true;
    }


    /**
     * Send Fish Recommendation request
     */
    private boolean sendFishRecommendation() {
    	// The fish recommendation request always uses the Iridium network.
    	NetworkType networkType = NetworkType.IRIDIUM;
		if (thoriumService.isAvailable()) {
			try {
				// If this throws, thoriumId keeps its previous value, and the check below uses
				// that value.
				thoriumId = thoriumService.getThoriumId();
			} catch (ThoriumException e) {
				AppLogger
						.errorWithStackTrace(TAG,
								"SendForm Error getting thorium id sending binary form: ",
								e);
			}
			// Nothing is sent unless the device has a positive thorium id.
			if (thoriumId > 0) {
				try {
					RawMessage m = new RawMessage(BeaconPreferences.getBeaconType(this), networkType);
					try {
						// The JVM always supports UTF-8, so the catch below is not reached in
						// practice.
						m.setBodyBytes("?FISH_RECO".getBytes("UTF-8"));
					} catch (UnsupportedEncodingException e) {
						AppLogger.error(TAG, "Problem while trying to send Fish Recommendation request");
					}
					AppLogger.debug(TAG, "SendForm Fish Rec request");
					// Channels are reset before the raw send.
					thoriumService.initChannels();
					boolean success = thoriumService.sendRaw(m);
					if (success) {
						return true;
					} else {
						AppLogger.debug(TAG, "SendForm Problem sending message for fish rec.");
					}
				} catch (ThoriumException f) {
					AppLogger.debug(TAG, "SendForm Problem sending message for fish rec." + f);
				}
			}
    	} else {
            // When the service is unavailable, the current request type is recorded as a flag on
            // request cmId.
            CmdbUtils.addTypeFlag(this, cmId, currentRequestType);
    	}
        // Returns true only when sendRaw succeeds. Every other path returns false.
        return false;

	}


    /**
     * Closes the thorium service and stops this service
     */
    private void shutdownService() {
        // The thorium service is closed only when it reports itself as available.
        if(thoriumService.isAvailable()){
            thoriumService.close();
        }

        // Quitting the looper ends the handler thread, so handler must already be set before this
        // runs.
        handler.getLooper().quit();
        stopSelf();

    }



}
