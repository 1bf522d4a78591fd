package com.belvaren.cm.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;

import androidx.annotation.Y;
import androidx.appcompat.app.n;

import ext.testing.idling.core.ServiceLogger;

import cls.thoriumx.IridiumServiceAPI.IrdSvcOperatingStatus;
import cls.thoriumx.IridiumServiceAPI.IrdSvcReturnCode;
import cls.thoriumx.IridiumServiceAPI.Vms;

import com.belvaren.CLSAApplication;
import com.belvaren.admin.AdminSettings;
import com.belvaren.alert.db.SubmissionDao;
import com.belvaren.battery.BatteryHelper;
import com.belvaren.cmdb.CmdbUtils;
import com.belvaren.service2.ThoriumXManager;
import com.belvaren.fes.db.FesRepository;
import com.belvaren.forms.FormProcessor;
import com.belvaren.log.AppLogger;
import com.belvaren.marlinweather.client.WeatherManager;
import com.belvaren.tracking.TrackingHelper;
import com.belvaren.util.BeaconPreferences;
import com.belvaren.util.DialogUtils;
import com.belvaren.util.LocationHelper;
import com.belvaren.util.NotificationHelper;

import fr.mellaren.thorium.exception.ThoriumException;
import fr.mellaren.thorium.services.impl.BaseThoriumService;
import fr.mellaren.thorium.services.impl.LeoTstThoriumService;
import fr.mellaren.thorium.services.impl.MockThoriumService;
import fr.mellaren.thorium.services.impl.TritonThoriumService;

import app.iridium.model.ConnectionMode;
import app.iridium.model.ModemType;
import app.iridium.model.impl.Event;
import lib.thorium.sdk.service.ThoriumService;

import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Bound service that stores client requests (email, file, form, registration) in the cm database
 * and replies through Messengers. Acknowledgements use what 2, with key_request_status 0 when
 * queued and 1 when an alert has been fully sent.
 */
public class CMService extends Service implements Runnable, Handler.Callback, LocationListener {
	private static final long INTERVAL_30_MIN_MS = 1800000L;
	private static final long TIMEOUT_30_MIN_MS = 1800000L;
	private static final long INTERVAL_15_MIN_MS = 900000L;
	private static final short CODE_ID = (short) 1963;
	private static final short MAX_YEAR = (short) 1994;
	private static final int MAX_RETRIES = 3;
	final static String TAG=CMService.class.getSimpleName();
	private static final String WAKE_LOCK_TAG = "KeepCMServiceWakeLock";
	private static final int DEFAULT_COUNT = 4;
	private static final int DEFAULT_PDR_FREQUENCY = 30;
	private static final int NO_VALUE = -1;
	private static final int INVALID_VALUE = -2;
	private static final int DELAY_30_SEC_MS = 30000;
	private static final String PREF_KEY_MAC_ADDR = "cmservice_key_mac_addr";
	private static final String PREF_KEY_TRANSFER_ID = "cmservice_key_transfer_id";
	private static final String PREFS_NAME = "cmservice_prefs";
	public final static int RESULT_ERROR_GENERIC = -2;
	private static final int RESULT_ERROR_3 = -3;
	private static final int RESULT_ERROR_4 = -4;
	private static final int RESULT_ERROR_5 = -5;
	private static final int STATE_0 = 0;
	private static final int STATE_1 = 1;
	private static final int STATE_2 = 2;
	private static final int STATE_3 = 3;
	private static final int STATE_4 = 4;
	private static final int STATE_5 = 5;
	private static final int STATE_6 = 6;
	private static final int FLAG_1 = 1;
	private static final int FLAG_2 = 2;
	private static final int FLAG_4 = 4;
	private static final int FLAG_8 = 8;
	private static final int FLAG_16 = 16;
	private static final int FLAG_ALL = 31;

	@Y
	private static final ServiceLogger lock;

	static {
		lock = new ServiceLogger("CMService");
	}

	private Map<Short, RandomAccessFile> filesByTransferId;
	private Map<Short, RandomAccessFile> tempFilesByTransferId;
	private Map<Short, String> fileNamesByTransferId;
	private PowerManager.WakeLock wakeLock;
	String currentFormName;
	private FesRepository fesRepository;
	private LocationHelper locationHelper;
	private volatile Handler handler;
	private NotificationHelper argosSyncer;
	private Messenger serviceMessenger;
	private WeatherManager weatherManager;
	private Thread workerThread;
	private TrackingHelper mTrackingHelper;
	Messenger replyMessenger;
	private Messenger clientMessenger3;
	Messenger formReplyTo;
	private Messenger clientMessenger4;
	Messenger clientMessenger2;
	Messenger clientMessenger5;
	Messenger fallbackMessenger;
	private Messenger clientMessenger6;
	private Messenger clientMessenger7;
	private Messenger clientMessenger8;
	private Messenger clientMessenger9;
	private Messenger clientMessenger10;
	private ArrayList<Messenger> registeredClients;
	private ThoriumService thoriumService;
	private int thoriumId;
	private Vms lastVms;
	private Date lastDate;
	private CMServiceState cmServiceState;
	private AdminSettings adminSettings;
	private BatteryHelper batteryHelper;
	private FormProcessor formProcessor;
	private String deviceAddress;
	private int currentTransferId;
	private n alertDialog;
	private BluetoothAdapter bluetoothAdapter;
	private CMServiceHelper cmServiceHelper;
	/**
	 * Separate from registeredClients and from the single reply messengers below.
	 */
	Set<Messenger> clients = new HashSet<>();
	private int currentChannel = -1;
	private boolean initialized = false;
	private int requestRetryCount = 0;
	/**
	 * Stays at -1 until a request is being processed.
	 */
	private long cmId = -1L;
	private long clientId = -1L;
	private long currentRefId = -1L;
	private int currentRequestType = -1;
	private int pendingCount = 0;
	private boolean alertShown = false;
	private boolean shutdownRequested = false;
	private boolean bound = false;
	private boolean isUploading = false;
	private boolean isDownloading = false;
	private int sequenceCount = 0;

    private void initThoriumService() {
        // The IX model check takes priority over the stored beacon type. Any type other than
        // TRITON uses the LEO/TST service.
        if(DialogUtils.isIxModel()){
            thoriumService = new ThoriumXManager(this);
        }
        else if(BeaconPreferences.getBeaconType(this)==ModemType.TRITON){
            AppLogger.info(TAG, "Using Triton API");
            thoriumService = new TritonThoriumService();
        }
        else{
            AppLogger.info(TAG, "Using TST/LEO API");
            thoriumService = new LeoTstThoriumService();
        }
    }

    private void startForegroundNotification(){
		// The foreground notification always uses id 333.
		startForeground(333, argosSyncer.createServiceNotification());
		AppLogger.debugWithFlag(TAG,"startForeground",true);

	}



	/**
	 * thoriumService must be a BaseThoriumService here, or the cast fails.
	 */
	private void clearServiceListener(){
		((BaseThoriumService) thoriumService).setListener(null);
	}


    /**
     * Send a pending alert after an alert is reported to have been sent from the beacon
     */
    private void sendPendingAlert() {
    	// Advances the current alert by one packet. For example, SEQUENCE 2 of TOTAL_PACKETS 3
    	// stores 3 and re-queues the request, while SEQUENCE 3 of 3 becomes 4 and ends the alert.
    	Cursor cursAlerts = null;
    	try {
    		cursAlerts = CmdbUtils.getAlert(this, currentRefId);
    		// Exactly one matching row is required. Zero or several rows are only logged, and the
    		// current request is still cleared.
    		if ((cursAlerts != null) && (cursAlerts.moveToFirst()) && (cursAlerts.getCount() == 1)) {
    			short seq = cursAlerts.getShort(cursAlerts.getColumnIndex("SEQUENCE"));
    			short tot = cursAlerts.getShort(cursAlerts.getColumnIndex("TOTAL_PACKETS"));
    			seq++;
    			if (seq <= tot) {
    				// Not done all sequence, continue
    				CmdbUtils.setSequence(this, currentRefId, seq);
    				CmdbUtils.markPending(this, cmId);
    			} else {
    				// All sequences sent... end this alert, switch off the dialog if necessary
    				dismissDialog();
    				Messenger replyTo = null;
    				// The reply goes to clientMessenger3 first and to fallbackMessenger otherwise.
    				// If both are null, nothing is sent.
    				if (clientMessenger3 != null) {
    					replyTo = clientMessenger3;
    				} else if (fallbackMessenger != null) {
    					replyTo = fallbackMessenger;
    				}

    				if (replyTo != null) {
    					Bundle bundle = new Bundle();
    					bundle.putInt("key_request_status", 1);
    					bundle.putLong("key_cm_id", cmId);
    					bundle.putLong("key_client_id", clientId);
    					bundle.putInt("key_request_type", 18);

    					Message msg = Message.obtain(null, 2);
    					msg.setData(bundle);
    					try {
    						replyTo.send(msg);
    					} catch (RemoteException e) {
    						AppLogger.errorWithStackTrace(TAG, "Error sending response to send Alert: ", e);
    					}
    				} else
    					AppLogger.debug(TAG, "Null replyTo in send Alert request.");

    			}
    		} else {
    			AppLogger.debug(TAG, "Error retrieving Alert from cm_db");
    		}
    	} finally {
    		// Runs on every path, including a failed lookup, so the current request is always
    		// cleared once this method is entered.
    		clearCurrentRequest();
    		if (cursAlerts != null && !cursAlerts.isClosed())
    			cursAlerts.close();
    	}
    }

    /**
     * Works out the beacon type from how far the VMS year is from the GPS fix year. It only acts
     * when a BaseThoriumService is connected.
     */
    private void updateRegionFromVmsYear() throws ThoriumException {
        ModemType modemType = BeaconPreferences.getBeaconType(this);
        if (thoriumService instanceof BaseThoriumService){
            if (thoriumService.isConnected()) {
            	if (thoriumService instanceof TritonThoriumService){
            		// With the Triton service in use, a different stored type is corrected to
            		// TRITON and the call returns without reading the VMS year.
            		if (modemType!= ModemType.TRITON){
            			BeaconPreferences.setBeaconType(this, ModemType.TRITON);
            			return;
					}
				}
                Vms vmsResponse = thoriumService.getVms(BeaconPreferences.getBeaconType(this), false);
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(getGpsFix());
                SimpleDateFormat format1 = new SimpleDateFormat("yyyy");
                // The phone clock's year is kept if the year formatted from the GPS fix time
                // cannot be parsed.
                int currentYear = Calendar.getInstance().get(Calendar.YEAR);
                try {
                    currentYear = Integer.valueOf(format1.format(calendar.getTime()));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                AppLogger.debug(TAG, "Actual year :" + currentYear);
                if(vmsResponse!=null && vmsResponse.getDate()!=null){
                    // Date.getYear() counts years since 1900, so 1900 is added to get the calendar
                    // year.
                    int year = vmsResponse.getDate().getYear() + 1900;
                    AppLogger.debug(TAG, "VMS year: " + year);
                    // A VMS year 3 behind the fix year means LEO, and 3 ahead means TST. Any other
                    // gap leaves the stored type unchanged.
                    if (year == (currentYear - 3)) {
                        if (modemType!= ModemType.LEO){
                            BeaconPreferences.setBeaconType(this, ModemType.LEO);
                        }
                    } else if (year == (currentYear + 3)) {
                        if (modemType!= ModemType.TST){
                            BeaconPreferences.setBeaconType(this, ModemType.TST);
                        }
                    }
                }
            }
        }
    }

    private void notifyTransferStatus(){
        replyDownloadingStatus(fallbackMessenger);
    }

    /**
     * Replies the mailbox status
     *
     * @param replyTo the instance of the requester
     */
    private void replyMailboxStatus(Messenger replyTo) {
        try {

            // Only IX models that are connected reply. Otherwise no message is sent at all.
            if (DialogUtils.isIxModel() && this.thoriumService.isConnected()) {

                    IrdSvcReturnCode rCode = this.thoriumService.checkMailbox();
                    Bundle mbBundle = new Bundle();
                    mbBundle.putParcelable("key_mailbox_check_status", rCode);
                    Message  messageMb = new Message();
                    messageMb.what = 11;
                    messageMb.setData(mbBundle);
                    // The same mailbox result (what 11) also goes to fallbackMessenger when it is
                    // set.
                    replyTo.send(messageMb);
                    if(fallbackMessenger!=null) {
                        fallbackMessenger.send(messageMb);
                    }

            }
        }catch(ThoriumException | RemoteException e1){
            AppLogger.errorWithStackTrace(TAG,e1.getMessage(),e1);
        }
    }

    /**
	 * Replies the downloading status
	 *
	 * @param messenger the instance of the requester
	 */
	private void replyDownloadingStatus(Messenger messenger) {
		// A null messenger gets nothing.
		if (messenger != null) {
			int downloadingOrSending = 0;
			// Bit 0x01 means downloading and 0x02 means uploading, so both together give 3. When
			// disconnected the value is always 0, whatever the flags say.
			if (thoriumService.isConnected()) {
				if (isDownloading)
					downloadingOrSending = 0x01;
				if (isUploading)
					downloadingOrSending |= 0x02;
			}
			Bundle bundle = new Bundle();
			bundle.putInt("key_sending_or_downloading", downloadingOrSending);
			Message msg = Message.obtain(null, 7);
			msg.setData(bundle);
			try {
				messenger.send(msg);
			} catch (RemoteException e) {
				AppLogger.debug(TAG, "RemoteException sending downloading/uploading status to home client: " + e);
			}
		}
	}


    /**
     * Send a DTE event to the beacon
     *
     * @param msg with the event to be sent
     */
    private void sendDteEvent(Message msg) {
        Event event = null;
        if (thoriumService != null) {
            long rowId = -1;
            try {
                Message msgResponse = new Message();
                msgResponse.what = 21;
                Bundle responseBundle = new Bundle();
                try {
                    Bundle bundle = msg.getData();
                    Bundle otherBundle = bundle.getParcelable("other_bundle");
                    if (bundle != null) {
                        Bundle tmp = bundle.getParcelable("dte_bundle");
                        tmp.setClassLoader(Event.class.getClassLoader());
                        event = tmp.getParcelable("CM_SERVICE_TRITON_SEND_DTE_EVENT");
                        Vms vmsResponse = thoriumService.getVms(BeaconPreferences.getBeaconType(this), true);
                        if (vmsResponse != null) {
                            if (vmsResponse.getDate() != null) {
                                // The time of fix is the VMS date in GMT, but its seconds are
                                // replaced by the phone's current second.
                                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                                Date date = vmsResponse.getDate();
                                calendar.setTimeInMillis(date.getTime());
                                Calendar cal = Calendar.getInstance(TimeZone.getDefault());
                                int secs = cal.get(Calendar.SECOND);
                                cal = calendar;
                                cal.set(Calendar.SECOND, secs); //set the sec to the phone's sec
                                otherBundle.putLong("EVENT_TIMEOFFIX", cal.getTime().getTime());
                                otherBundle.putDouble("EVENT_LATITUDE", Double.parseDouble(vmsResponse.getLatitude()));
                                otherBundle.putDouble("EVENT_LONGITUDE", Double.parseDouble(vmsResponse.getLongitude()));
                            } else {
                                // A VMS without a date gets the current phone time and no
                                // position. A null VMS adds neither time nor position.
                                otherBundle.putLong("EVENT_TIMEOFFIX", System.currentTimeMillis());
                            }
                        }
                        otherBundle.putInt("STATUS", 0);
                    }
                    // The event row is stored before sending. Its STATUS is later set to 1 after
                    // sendEvent succeeds or to 2 on ThoriumException.
                    rowId = CmdbUtils.addBeaconEvent(this, otherBundle);
                    if (bundle != null && event != null) {
                            thoriumService.sendEvent(event.isConfirmed(), event.getModemType(), event.getValue());
                            CmdbUtils.setBeaconStatus(this, rowId, 1);
                            responseBundle.putBoolean("CM_KEY_SEND_DTE_EVENT_STATUS", true);
                            msgResponse.setData(responseBundle);
                    } else {
                        // A missing event is treated as a send failure, so the stored row gets
                        // status 2.
                        throw new ThoriumException("No event to be sent");
                    }

                } catch (ThoriumException e) {
                    // If getVms threw before the row was added, rowId is still -1 here.
                    CmdbUtils.setBeaconStatus(this, rowId, 2);
                    AppLogger.errorWithStackTrace(TAG, "Error while sending DTE event to the beacon", e);
                    responseBundle.putBoolean("CM_KEY_SEND_DTE_EVENT_STATUS", false);
                }

                // The reply (what 21) goes to msg.replyTo after both success and failure.
                msg.replyTo.send(msgResponse);
            } catch (RemoteException e) {
                AppLogger.errorWithStackTrace(TAG, "Error while sending DTE event to the CMClient", e);
            }
        }
    }

	/**
	 * Add an email to the database
	 *
	 * @param msg with the email to be saved
	 */
	private void sendEmail(Message msg) {
		// Both the channel strategy key and the recipient key are required before anything is
		// stored.
		if (msg.getData() != null && msg.getData().containsKey("key_cm_channel_strategy_type")) {
				if (msg.getData().containsKey("key_email_to")) {
					long idEmail = CmdbUtils.addEmail(this, msg.getData());
					// The email is stored first and then queued as a request of type 0. A -1 id at
					// either step stops the request and is only logged.
					if (idEmail != -1) {
						// Now, add request
						long idRequest = CmdbUtils.addRequest(this, msg.getData().getLong("key_client_id"),
								0, idEmail);
						if (idRequest != -1) {
							if (msg.replyTo != null) {
								Bundle bundle = new Bundle();
								bundle.putInt("key_request_status", 0);
								bundle.putLong("key_cm_id", idRequest);
								bundle.putLong("key_client_id", msg.getData().getLong("key_client_id"));

								Message msgToSend = Message.obtain(null, 2);
								msgToSend.setData(bundle);

								try {
									msg.replyTo.send(msgToSend);
								} catch (RemoteException e) {
									AppLogger.error(TAG, "Error sending response to send email: " + e);
								}
							} else
								AppLogger.debug(TAG, "Null replyTo in send email request.");
						} else
							AppLogger.error(TAG, "Error adding send email request to the database.");
					} else
						AppLogger.error(TAG, "There was a problem adding the email to the database.");
				} else
					AppLogger.error(TAG, "There is no data in the request message for sending email.");
		} else
			AppLogger.error(TAG, "There is no channel type defined in the request message for sending email.");
	}

	/**
	 * Add a file to the database
	 *
	 * @param msg with the file to be saved
	 */
	private void sendFile(Message msg) {
		AppLogger.debug(TAG, "sendFile Method");
		if (msg.getData() != null) {
			long idFile = CmdbUtils.addFile(this, msg.getData());
			if (idFile != -1) {
				// Now, add request
				long idRequest;
				// Internet file transfers are queued as request type 5, and all others as type 3.
				if (msg.getData().getBoolean("key_file_internet")) {
					idRequest = CmdbUtils.addRequest(this, msg.getData().getLong("key_client_id"), 5, idFile);
				} else {
					idRequest = CmdbUtils.addRequest(this, msg.getData().getLong("key_client_id"), 3, idFile);
				}
				AppLogger.debug(TAG, "Adding new send file request: " + idRequest);

				if (idRequest != -1) {
					if (msg.replyTo != null) {
						Bundle bundle = new Bundle();
						bundle.putInt("key_request_status", 0);
						bundle.putLong("key_cm_id", idRequest);
						bundle.putLong("key_client_id", msg.getData().getLong("key_client_id"));

						Message msgToSend = Message.obtain(null, 2);
						msgToSend.setData(bundle);

						try {
							msg.replyTo.send(msgToSend);
						} catch (RemoteException e) {
							AppLogger.errorWithStackTrace(TAG, "Error sending response to send file: ", e);
						}
					} else
						AppLogger.debug(TAG, "Null replyTo in send file request.");
				} else
					AppLogger.error(TAG, "Error adding send file request to the database.");
			} else
				AppLogger.error(TAG, "There was a problem adding the file to the database.");
		} else
			AppLogger.error(TAG, "There is no data in the request message for sending file.");
	}

	private boolean isIridiumNetworkAvailable(){
        try {
            IrdSvcOperatingStatus operatingStatus = null;
            // On IX models, the network counts as available only when the operating status reports
            // it working. On other models a live connection alone is enough.
            if(DialogUtils.isIxModel()){
                if(thoriumService.isConnected()){
                    operatingStatus =  this.thoriumService.getOperatingStatus();
                }
                if(operatingStatus!=null){
                    AppLogger.debug(TAG,"Iridium network available "+operatingStatus.isIrdNetworkWorking());
                    if(operatingStatus.isIrdNetworkWorking()){
                    	return true;
					}
                }
            }else{
                if(thoriumService.isConnected()){
                    AppLogger.debug(TAG,"operating status "+this.thoriumService.isConnected());
                    return true;
                }
            }
        } catch (ThoriumException e) {
            AppLogger.errorWithStackTrace(TAG,"Error getting operating status",e);
        }
        return false;
    }


	/**
	 * Add a form to the database
	 *
	 * @param msg with the form to be saved
	 */

	private void sendForm(Message msg) {
		AppLogger.debug(TAG, "sendForm");
		if (msg.getData() != null) {
			long formId = CmdbUtils.addForm(this, msg.getData());
			if (formId != -1) {
				int strategy = msg.getData().getInt("key_strategy");
				// These fields are overwritten by every form request, so they always hold the
				// values from the latest sendForm.
				fallbackSuffix = msg.getData().getString("key_thoriumid");
				email = msg.getData().getString("key_email");

				long clientId = msg.getData().getLong("key_client_id");
				AppLogger.debug(TAG, "sendForm Before Strategy");
				// An unknown strategy id falls back to SATELLITE. The mode is only logged here,
				// and the request is always added with type 6.
				ConnectionMode connectionMode = ConnectionMode.fromId(strategy);
				if (connectionMode == null) {
					connectionMode = ConnectionMode.SATELLITE;
				}
				long idRequest = CmdbUtils.addRequest(this, clientId, 6, formId);
				AppLogger.debugWithFlag(TAG, "sendForm After Strategy :: " + connectionMode.getCode() + ":: " + connectionMode + ":: " + idRequest, true);
				if (idRequest != -1) {
					if (msg.replyTo != null) {
						Bundle bundle = new Bundle();
						bundle.putInt("key_request_status", 0);
						bundle.putLong("key_cm_id", idRequest);
						bundle.putLong("key_client_id", clientId);
						Message msgToSend = Message.obtain(null, 2);
						msgToSend.setData(bundle);
							if (formReplyTo != null){
								try {
									formReplyTo.send(msgToSend);
								} catch (RemoteException e) {
									AppLogger.errorWithStackTrace(TAG, "Error sending response to send form: ", e);
								}
							}


							// The same reply also goes to msg.replyTo unless it is formReplyTo, so
							// a sender that is also formReplyTo gets it only once.
							if (!msg.replyTo.equals(formReplyTo)){
								try {
									msg.replyTo.send(msgToSend);
								} catch (RemoteException e) {
									AppLogger.errorWithStackTrace(TAG, "Error sending response to send form: ", e);
								}
							}

						// The submission status is updated only when the request message has a
						// replyTo.
						SubmissionDao.updateSubmissionStatus(this, clientId, Long.valueOf(idRequest), 0, null);
					} else
						AppLogger.debug(TAG, "Null replyTo in send form request.");
				} else
					AppLogger.error(TAG, "Error adding send form request to the database.");
			} else
				AppLogger.error(TAG, "There was a problem adding the form to the database.");
		} else
			AppLogger.error(TAG, "There is no data in the request message for sending forml.");
	}

    private void replyMockServiceStatus(Message msg) {
        Message messageResponse = new Message();
        messageResponse.what = 24;
        Bundle bundle = new Bundle();
        // Carries null when the active service is not a MockThoriumService. The reply (what 24) is
        // sent either way.
        bundle.putParcelable("CM_KEY_SEND_MOCK_SERVICE", thoriumService instanceof MockThoriumService ?
                                                                 (MockThoriumService) thoriumService : null );
		if (!(thoriumService instanceof MockThoriumService)) {
			AppLogger.warning(TAG, "Service is not an instance of MockService. Is instance of: " + thoriumService.getClass().getSimpleName());
		}
        messageResponse.setData(bundle);
        try {
            msg.replyTo.send(messageResponse);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void sendRegistration(Message msg) {
		AppLogger.debug(TAG, "Send Registration");
		if (msg.getData() != null) {
            try{
                thoriumId = thoriumService.getThoriumId();
                // A beacon id below 2 is replaced by the cached id. The cache default "-1" parses
                // to -1.
                if(thoriumId<2){
                    AppLogger.error(TAG,"TID unavailable from beacon, get TID from cache");
                    thoriumId = Integer.parseInt(adminSettings.getCachedThoriumId("-1"));

                }
            }catch(ThoriumException ex){
                // On failure, thoriumId keeps whatever value it held before.
                AppLogger.errorWithStackTrace(TAG, "Thorium Id is not available", ex);
            }
			long idTable = -1;
			// Only registration type 1 adds a registration row. When that row id is positive, a
			// second request of type 16 is added to link it.
			if (msg.getData().getInt("key_reg_registration_type") == 1)
				idTable = CmdbUtils.addRegistration(this, thoriumId, msg.getData());
			long idEntry = CmdbUtils.addEntry(this, thoriumId, msg.getData());
			if (idEntry != -1) {
				// Now, add request
				long idRequest = CmdbUtils.addRequest(this, msg.getData().getLong("key_client_id"), 1, idEntry);
				// Add entry in reg table to link registration request
				if (idTable > 0)
					CmdbUtils.addRequest(this, msg.getData().getLong("key_client_id"), 16, idTable);
				if (idRequest != -1) {
					// Reply to sender
					if (msg.replyTo != null) {
						Bundle bundle = new Bundle();
						bundle.putInt("key_request_status", 0);
						bundle.putLong("key_cm_id", idRequest);
						bundle.putLong("key_client_id", msg.getData().getLong("key_client_id"));

						Message msgToSend = Message.obtain(null, 2);
						msgToSend.setData(bundle);

						try {
							msg.replyTo.send(msgToSend);
						} catch (RemoteException e) {
							AppLogger.errorWithStackTrace(TAG, "Error sending response to send registration: ", e);
						}
					} else
						AppLogger.debug(TAG, "Null replyTo in send registration request.");
				} else
					AppLogger.error(TAG, "Error adding send registration request to the database.");
			} else
				AppLogger.error(TAG, "There was a problem adding the registration to the database.");
		} else
			AppLogger.error(TAG, "There is no data in the request message for sending registration.");
	}

    /**
     * Counts connection retries made while the ThoriumX core service is running. It is reset to 0
     * once no retry is scheduled.
     */
    private int connectAttempts = 0;
    /**
     * Method that connect the CMService to ThoriumX
     */
    final void handleThoriumXConnection(){
        if(thoriumService==null){
            return;
        }
        if(!thoriumService.isConnected()) {
            CLSAApplication application = (CLSAApplication) getApplication();
            if(CLSAApplication.isServiceRunning(this, "cls.thoriumx.iridiumNomadService.IridiumNomadServiceCore",true)){
                boolean connect = thoriumService.connect();
                AppLogger.debug(TAG, "handleThoriumX connected " + connect + " nb of tries " + connectAttempts);
                // The broadcast is sent on the single call where six attempts have already been
                // made, and only if ThoriumXManager reports the service as available.
                if (connectAttempts == 6 && ((ThoriumXManager)thoriumService).isServiceAvailable()) {
                	sendBroadcast(new Intent("action.cantConnectToThoriumXService"));
                }
                // Retries repeat every 10000 ms for as long as the ThoriumX core service runs and
                // the connection is not up.
                connectAttempts++;
                // Retry the connection later
                handler.postDelayed(new CMServiceRunnable(this), 10000);
                AppLogger.debug(TAG, "Trying to connect to ThoriumX");
                return;
            }
        }
        // Reached when connected, and also when the core service is not running; both cases reset
        // the attempt counter.
        connectAttempts = 0;
        AppLogger.debug(TAG, "ThoriumX connected");
    }

    /**
     * Restores PDR reporting with the stored settings after an alert.
     */
    private void restorePdrReporting() {
        AppLogger.info(TAG, "Restoring PDR reporting after alert.");
        boolean enable = mTrackingHelper.isTrackingEnabled();
        int pdrFrequencyInSeconds = mTrackingHelper.getPdrFrequency();
        // A stored frequency of zero or less falls back to 30 seconds.
        pdrFrequencyInSeconds = pdrFrequencyInSeconds <= 0 ? 30 : pdrFrequencyInSeconds;
        updatePdrReporting(enable, pdrFrequencyInSeconds, null);
    }
    private String fallbackSuffix;
    private String email;
}
