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

import androidx.annotation.VisibleForTesting;
import androidx.appcompat.app.AlertDialog;


import cls.thoriumx.IridiumServiceAPI.IrdSvcOperatingStatus;
import cls.thoriumx.IridiumServiceAPI.IrdSvcReturnCode;
import cls.thoriumx.IridiumServiceAPI.Vms;

import com.belvaren.CLSAApplication;
import com.belvaren.alert.db.SubmissionDao;
import com.belvaren.cmdb.CmdbUtils;
import com.belvaren.service2.ThoriumXManager;
import com.belvaren.fes.db.FesRepository;
import com.belvaren.forms.FormProcessor;
import com.belvaren.log.AppLogger;
import com.belvaren.marlinweather.client.WeatherManager;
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
import thorium.connection.ThoriumService;

import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.test.espresso.idling.CountingIdlingResource;
import app.iridium.model.impl.PdrPeriod;
import app.iridium.model.BaseMessage;
import app.iridium.model.BeaconApi;
import app.iridium.model.CommandMessage;
import app.iridium.model.FormType;
import app.iridium.model.FullMessage;
import app.iridium.model.MessageBody;
import app.iridium.model.NetworkType;
import app.iridium.model.impl.BinaryMessage;
import app.iridium.model.impl.ChannelCounters;
import app.iridium.model.impl.MailMessage;
import app.iridium.model.impl.MailMessage2;
import app.iridium.model.impl.NetworkStatus;
import app.iridium.model.impl.NetworkStatus.NetworkState;
import cls.thoriumx.IridiumServiceAPI.MessageSendingState;
import com.belvaren.AppConstants;
import com.belvaren.CrashHandler;
import com.belvaren.alert.db.AlertDb;
import com.belvaren.alert.db.LocationDao;
import com.belvaren.api.response.BaseResponse;
import com.belvaren.api.response.ContentResponse;
import com.belvaren.argos.model.ArgosLocation;
import com.belvaren.argos.model.ArgosRecordBase;
import com.belvaren.argos.model.ArgosResponseParser;
import com.belvaren.argos.model.ArgosSyncAccount;
import com.belvaren.argos.model.ArgosSyncRecord;
import com.belvaren.argos.model.ArgosTransmitter;
import com.belvaren.argos.model.ArgosTransmitterList;
import com.belvaren.argos.model.BaseEntity;
import com.belvaren.argos.model.TimeRange;
import com.belvaren.argos.model.TimeSpan;
import com.belvaren.argos.model.TransmitterRef;
import com.belvaren.cm.exception.BluetoothConnectionException;
import com.belvaren.contact.model.Alert;
import com.belvaren.contact.model.Submission;
import com.belvaren.contact.model.Submission.SubmissionType;
import com.belvaren.contact.model.VesselLocation;
import com.belvaren.contact.model.WeatherLocation;
import com.belvaren.datacounter.AppPreferences;
import com.belvaren.diagnostics.AdminResultCallback;
import com.belvaren.diagnostics.MmRequests;
import com.belvaren.espresso.EspressoUtils;
import com.belvaren.fa.event.FaEvent;
import com.belvaren.filedb.CmFile;
import com.belvaren.fishingreco.grid.RecommendationRecord;
import com.belvaren.fishingreco.grid.RecommendationStore;
import com.belvaren.forms.FormProcessingException;
import com.belvaren.map.argos.data.ArgosProviderDao;
import com.belvaren.map.argos.util.ArgosSyncException;
import com.belvaren.marlinweather.model.WeatherAlert;
import com.belvaren.marlinweather.prefs.WeatherPreferences;
import com.belvaren.message.AdminResponseFreeFormMessage;
import com.belvaren.message.AlertFreeFormMessage;
import com.belvaren.message.ChannelStatusMessage;
import com.belvaren.message.DataMessage;
import com.belvaren.message.DeviceInfoMessage;
import com.belvaren.message.ExtendedDataMessage;
import com.belvaren.message.FishRecommendationMessage;
import com.belvaren.message.ForecastMessage;
import com.belvaren.message.FreeFormMessage;
import com.belvaren.message.GmbcRequestMusterFreeFormMessage;
import com.belvaren.message.LocationMessage;
import com.belvaren.message.MarlinAlertMessage;
import com.belvaren.message.RawMessage;
import com.belvaren.message.RestAckMessage;
import com.belvaren.message.SettingsMessage;
import com.belvaren.message.StringPairMessage;
import com.belvaren.message.TextResponseMessage;
import com.belvaren.message.XneMessage;
import com.belvaren.payload.CursorRecord;
import com.belvaren.payload.EmailMessage;
import com.belvaren.payload.LocationEncoder;
import com.belvaren.permission.PermissionHelper;
import com.belvaren.preferences.DeveloperModePreferences;
import com.belvaren.preferences2.PreferenceManager2;
import com.belvaren.preferences3.RssiSettings;
import com.belvaren.prefs.PreferenceUtils;
import com.belvaren.receiver.DataConsumptionPeriodicCheckingReceiver;
import com.belvaren.receiver.LocationScheduledReceiver;
import com.belvaren.receiver.ThoriumXCheckMailboxPeriodicReceiver;
import com.belvaren.settings.FormSetting;
import com.belvaren.util.ActivationUtils;
import com.belvaren.util.AlarmScheduler;
import com.belvaren.util.DelayHelper;
import com.belvaren.util.DemoMode;
import com.belvaren.util.FormConfig;
import com.belvaren.util.FormFileUtils;
import com.belvaren.util.ZipFileUtils;
import com.belvaren.util.ZipUtils;
import com.belvaren.webservice.ThoriumClient;
import com.belvaren_marlin.R;
import com.crashlytics.android.Crashlytics;
import com.obvavik.utils.NetworkUtils;
import com.obvavik.utils.WebServiceHttpResponseException;
import fr.mellaren.thorium.services.impl.BluetoothConnection;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Minutes;
import org.json.JSONException;
import org.raltalor.collect.android.Collect;
import org.raltalor.collect.android.Rules;

/**
 * Bound service that stores client requests (email, file, form, registration) in the cm database
 * and replies through Messengers. Acknowledgements use what 2, with key_request_status 0 when
 * queued and 1 when an alert has been fully sent.
 *
 * Runs the thorium loop on its handler. Each pass checks the Bluetooth link, dispatches at most
 * one pending request and reads incoming messages when the beacon TID is readable.
 *
 * This service sends messages through a ThoriumX device.
 *
 * CMService acts as the connector between the various applications and the thorium library.
 * All commands and messages are passed to/from various messengers.
 *
 * Android service that moves messages between the app's clients and the Thorium modem service over
 * cellular and Iridium. It also handles file transfers, diagnostic reports, registration and Argos
 * sync requests.
 *
 * The {@link android.app.Service} for handling CM requests.
 *
 * Background service for making outgoing requests.
 *
 * Service that sends forms, alerts, events and registration through the Thorium service or the
 * Internet. Satellite paths that find the service disconnected flag the current request with
 * addTypeFlag and return false.
 */
public class CMService extends Service implements Runnable, Handler.Callback, LocationListener {
	private static final long INTERVAL_30_MIN_MS = 1800000L;
	private static final long TIMEOUT_30_MIN_MS = 1800000L;
	private static final long INTERVAL_15_MIN_MS = 900000L;
	private static final short ERS_FIRST_PACKET_SIZE = (short) 1963;
	private static final short ERS_PACKET_SIZE = (short) 1994;
	private static final int MAX_RETRIES = 3;
	final static String TAG=CMService.class.getSimpleName();
	/** Wake lock tag. */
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

	/**
	 * Idling resource for instrumentation tests.
	 */
	@VisibleForTesting
	private static final CountingIdlingResource lock;

	static {
		lock = new CountingIdlingResource("CMService");
	}

	private Map<Short, RandomAccessFile> filesByTransferId;
	private Map<Short, RandomAccessFile> tempFilesByTransferId;
	private Map<Short, String> fileNamesByTransferId;
	private PowerManager.WakeLock wakeLock;
	String currentFormName;
	private FesRepository fesRepository;
	private LocationHelper locationHelper;
	/**
	 * Handler for thorium commands
	 *
	 * The thread handler
	 *
	 * Written by the worker thread in run() and read from other threads, so it is volatile. It is
	 * null until the looper exists and again after onDestroy.
	 *
	 * Volatile so that a handler assigned on another thread is seen here.
	 */
	private volatile Handler handler;
	private NotificationHelper notificationHelper;
	private Messenger serviceMessenger;
	private WeatherManager weatherManager;
	private Thread workerThread;
	private RssiSettings rssiSettings;
	Messenger replyMessenger;
	private Messenger clientType128Messenger; // messenger for client type 128
	/**
	 * Reply to for a send form request
	 *
	 * Messenger used to reply to the client about the status of the send form request
	 */
	Messenger formReplyTo; // messenger for client type 2
	private Messenger clientMessenger4;
	/**
	 * Reply to for a send email request
	 *
	 * Messenger used to signal the client.
	 */
	Messenger clientType1Messenger; // messenger for client type 1
	Messenger clientMessenger5;
	//fallback Messenger that should receive update when thorium status is changing
	Messenger fallbackMessenger; // messenger for client type 16
	private Messenger clientMessenger6;
	private Messenger clientMessenger7;
	private Messenger clientMessenger8;
	private Messenger clientMessenger9;
	private Messenger clientMessenger10;
	private ArrayList<Messenger> registeredClients; // List of all messengers registered with this service
	/**
	 * The thorium service instance
	 *
	 * The API object to communicate with Thorium.
	 *
	 * Connection to the Thorium device
	 *
	 * Connection to the Thorium service.
	 */
	private ThoriumService thoriumService;
	/**
	 * The thorium id appropriate for this device
	 *
	 * Only values above 0 are used; otherwise the admin setting, default "0", is used as the tid.
	 */
	private int thoriumId;
	private Vms lastVms;
	private Date lastDate;
	private CMServiceState cmServiceState;
	private AppPreferences adminSettings;
	private FormProcessor formProcessor;
	private String deviceAddress;
	private int currentTransferId;
	private AlertDialog alertDialog;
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
	 *
	 * A cmId of -1 means no request is in flight; processOutgoingMessages fills these fields from
	 * the chosen request.
	 *
	 * The current request being transmitted
	 *
	 * Both ids stay at -1 until a request is loaded. The CMDB completion and failure calls below
	 * use the field cmId, not a cmId parameter.
	 *
	 * -1 means no current request, as set by clearCurrentRequest.
	 *
	 * Id of the CMDB message that is being worked on
	 */
	private long cmId = -1L; //id in cm data base of the currently pending request
	/**
	 * The client's id
	 *
	 * Id of the client that is currently being serviced
	 */
	private long clientId = -1L;
	/**
	 * The current ref id being transmitted *
	 *
	 * Reference id of the request/message that is currently being worked on
	 *
	 * Stays -1 until set; processNextTransferBlock looks up the transfer by it.
	 */
	private long currentRefId = -1L;
	/**
	 * -1 means no request; otherwise the value selects the completion handling in
	 * processOutgoingMessage.
	 *
	 * -1 until a pending request is read, and afterwards holds the type with the forced flag
	 * removed.
	 *
	 * Saves the most recent request type passed into the service. Set to
	 * <code>-1</code> once the current request is cleared.
	 *
	 * Indicates what type of Request is being processed.
	 */
	private int currentRequestType = -1;
	private int pendingCount = 0;
	private boolean alertShown = false;
	private boolean shutdownRequested = false;
	private boolean bound = false;
	/**
	 * Mirrors whether the thorium service has queued data. Clients are told only when it changes.
	 */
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
		startForeground(333, notificationHelper.createServiceNotification());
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
    				// The reply goes to clientType128Messenger first and to fallbackMessenger otherwise.
    				// If both are null, nothing is sent.
    				if (clientType128Messenger != null) {
    					replyTo = clientType128Messenger;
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
                SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");
                // The phone clock's year is kept if the year formatted from the GPS fix time
                // cannot be parsed.
                int currentYear = Calendar.getInstance().get(Calendar.YEAR);
                try {
                    currentYear = Integer.valueOf(yearFormat.format(calendar.getTime()));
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
                    // The same mailbox result (what 11) also goes to fallbackMessenger, as its own
                    // copy since a Message cannot be sent twice, when it is set and not the requester.
                    replyTo.send(messageMb);
                    if(fallbackMessenger!=null && !fallbackMessenger.equals(replyTo)) {
                        fallbackMessenger.send(Message.obtain(messageMb));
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
                            thoriumService.receiveMessage(event.isConfirmed(), event.getModemType(), event.getValue());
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


							// A copy of the reply also goes to msg.replyTo unless it is formReplyTo, so
							// a sender that is also formReplyTo gets it only once.
							if (!msg.replyTo.equals(formReplyTo)){
								try {
									msg.replyTo.send(Message.obtain(msgToSend));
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
                    thoriumId = Integer.parseInt(adminSettings.getThoriumId("-1"));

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
                if (connectAttempts == 6 && ((ThoriumXManager)thoriumService).isEnabled()) {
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
        boolean enable = rssiSettings.isRegularPositionReporting();
        int pdrFrequencyInSeconds = rssiSettings.getReportingFrequency();
        // A stored frequency of zero or less falls back to 30 seconds.
        pdrFrequencyInSeconds = pdrFrequencyInSeconds <= 0 ? 30 : pdrFrequencyInSeconds;
        setupRepeatedPdr(enable, pdrFrequencyInSeconds, null);
    }
    /** Client id used in file names when no Thorium id is stored. */
    private String fallbackSuffix;
    private String email;


    private final static int MSG_SEND_COMMAND = 5;
    private final static int MODE_DEFAULT = 4;
    /**
     * Bundle constant
     *
     * Key under which the transfer id is stored.
     */
    private final static String KEY_TRANSFER_ID = "cmservice_key_transfer_id";
    private final static String MAC_ADDR_KEY = "cmservice_key_mac_addr";
    private final static int MAX_DOWNLOAD_ATTEMPTS = 6;
    /**
     * Also the handler message code for a delayed transfer acknowledgment.
     */
    private final static int INVALID_ID = -2;
    private final static int TIMEOUT_MS = 30000;
    private final static int RETRY_LIMIT = 30;
    private final static int FLAG_ACTIVE = 0x1;
    private final static int FLAG_DOWNLOADING = 0x4;
    private final static int FLAG_RETRY = 0x10;
    private DeveloperModePreferences formSettings;
    /** Reply to for a send file request */
    Messenger clientType8Messenger; // messenger for client type 8
    private boolean connectRequested = false;
    private FormProcessor currentForm;
    private int corruptionCheckCount = 0;

    /**
     * Sets a new beacon type taken from the message data and reinitializes the thorium service.
     */
   private void setBeaconType(@NonNull Message msg) {

    AppLogger.info(TAG, "Set new beacon type");
    Bundle extras = msg.getData();
    if(extras != null) {
      ModemType bt = (ModemType)extras.getSerializable("key_beacon_type_management");
      // A missing bundle or beacon type changes nothing and leaves the thorium service as it is.
      if(bt != null) {
        BeaconPreferences.setBeaconType(this, bt);
        AppLogger.info(TAG, "Beacon type: " + bt.getName() + " replaced in preferences.");
        // The beacon stand-in stays until STOP_MOCK_SERVICE, which builds the service of the stored type.
        if (!(thoriumService instanceof MockThoriumService)) {
          initThoriumService();
        }
      }
    }
  }

  /**
   * <p>Sets the {@link PdrPeriod} carried in the message's "pdr_bundle" and replies to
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
        PdrPeriod parameterSettings = null;
        if (pdrBundle != null) {

          // The nested bundle needs the class loader of PdrPeriod before unparcelling,
          // otherwise Android cannot resolve the class and the read fails.
          pdrBundle.setClassLoader(PdrPeriod.class.getClassLoader());
          parameterSettings = (PdrPeriod) pdrBundle.getParcelable("CM_SERVICE_TRITON_PARAMETER_SETTINGS");
        }

        if (parameterSettings == null) {
          throw new ThoriumException("No parameter settings to be set");
        }

        boolean tritionSettingsRetval = false;
        if (supportDataBundle != null) {
          recordId = CmdbUtils.addBeaconEvent(this, supportDataBundle);
        }

        // Settings go to the thorium only after the support data was stored as a record. Without
        // "other_bundle" or after a failed insert, the reply is false and nothing reaches the
        // device. Status 1 marks success, 2 failure.
        if (recordId > 0) {
          AppLogger.info(TAG, "Setting new parameter settings to: " + parameterSettings.toString());
          tritionSettingsRetval = this.thoriumService.setParameterSettings(parameterSettings);
          if (tritionSettingsRetval) {
            CmdbUtils.setBeaconStatus(this, recordId, 1);
          } else {
            CmdbUtils.setBeaconStatus(this, recordId, 2);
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
        CmdbUtils.setBeaconStatus(this, recordId, 2);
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
                CmdbUtils.updateTransferProgress(this, currentRefId, packetsReceived, 0, currentBlock, newBlockStatus);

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
                        Message msg = handler.obtainMessage(INVALID_ID, (int) currentRefId, 0, null);
                        handler.sendMessageDelayed(msg, 1800000);
                    }
                }
                else
                {
                    // Keep processing
                    CmdbUtils.addRequest(this, 0, INVALID_ID, currentRefId);
                    CmdbUtils.deleteRequest(this, cmId);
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
            AppLogger.debugWithFlag(TAG, "The thorium is unavailable...", true);

            // Account details are read only when a connection was asked for and no alert is
            // showing yet.
            if(!alertShown && connectRequested) {
                Cursor c = CmdbUtils.getNextWeatherRequest(this);
                if(c != null && c.moveToFirst()) {
                    readAccountCursor(c);
                }
            }

            // if there is a current request in progress just skip the rest
            if (cmId != -1) {
                AppLogger.debugWithFlag(TAG, "There is a pending send, don't handle any other requests.", true);
                return;
            }
        }

        Cursor requestCursor = null;

        try
        {
            CursorRecord record = getNextPendingRequest();
            requestCursor = record.getCursor();

            AppLogger.debugWithFlag(TAG, "CMService Pending Request Count : " + requestCursor.getCount(), true);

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

                AppLogger.debugWithFlag(TAG, "CMService cursor.isAfterLast : " + cmId, true);
                AppLogger.debugWithFlag(TAG, "CurrentRequestType & Mask:" + (currentRequestType & mask), true);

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
                        msg.setBodyBytes(freeForm.getBytes());

                        try
                        {
                            thoriumService.connect();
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
                        if (sendFileToInternet(cmId, currentRefId, requestType))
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
                            CmdbUtils.markCompletedLogged(this, cmId);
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

                        if (!sendConfigFile(record.getRegistration()))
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
                        if (!processAndSendAlert(currentRefId, record.getRegistration()))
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
                        if (!sendThailandFishingEvent(cmId, currentRefId))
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
        if(DemoMode.isDemoModeEnabled(getBaseContext())) {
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

        AppLogger.debugWithFlag(TAG, "CMService processOutgoingMessages ", true);
        processOutgoingMessages();

        // Process incoming messages if the beacon TID can be read
        DelayHelper.sleepFromPreference(this, "timing_cmservice_key", 500);
        boolean apiStatus;
        try {
            int tid = thoriumService.getThoriumId();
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
    private static final int ALERT_TYPE_MASK = 0x1F; // bits 0 to 4

    /** 15 minutes in milliseconds */
    private static final long PERIOD_15_MIN_MS = 900000L;

    private static final short MESSAGE_CODE = 1994;

    /**
     * Reply to for the fishing activities status
     */
    private Messenger clientType512Messenger; // messenger for client type 512

    /**
     * Reply to for a zone list request
     */
    private Messenger dteReplyTo; // messenger for client type 64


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
								Message reply = Message.obtain(null, 2);
								reply.setData(bundle);
								try {
									clientType8Messenger.send(reply);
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
								Message reply = Message.obtain(null, 2);
								reply.setData(bundle);
								try {
									clientType8Messenger.send(reply);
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
                                Message reply = Message.obtain(null, 2);
                                reply.setData(bundle);
								AppLogger.error(TAG, "Sending ZoneList: ");
								try {
									dteReplyTo.send(reply);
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
							if (clientType4Messenger != null) {
								Bundle bundle = new Bundle();
								bundle.putInt("key_request_status", 1);
								bundle.putLong("key_cm_id", cmId);
								bundle.putLong("key_client_id", clientId);
								Message reply = Message.obtain(null, 2);
								reply.setData(bundle);
								try {
									clientType4Messenger.send(reply);
								} catch (RemoteException e) {
									AppLogger.errorWithStackTrace(TAG, "Error sending response to weather request: ", e);
								}
							} else {
								AppLogger.debug(TAG, "Null replyTo in weather request.");
							}
							break;
						case 0:
							CmdbUtils.deleteEmail(this, currentRefId);
							if (clientType1Messenger != null) {
								Bundle bundle = new Bundle();
								bundle.putInt("key_request_status", 1);
								bundle.putLong("key_cm_id", cmId);
								bundle.putLong("key_client_id", clientId);
                                Message reply = Message.obtain(null, 2);
                                reply.setData(bundle);
								try {
									clientType1Messenger.send(reply);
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
								Message reply = Message.obtain(null, 2);
								reply.setData(bundle);
								try {
									formReplyTo.send(reply);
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
                                Message reply = Message.obtain(null, 2);
                                reply.setData(bundle);
                                try {
                                    clientType512Messenger.send(reply);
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
					BinaryMessage m = new BinaryMessage(BeaconPreferences.getBeaconType(this), networkType);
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
					boolean success = thoriumService.send(m);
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
            thoriumService.disconnect();
        }

        // Quitting the looper ends the handler thread, so handler must already be set before this
        // runs.
        handler.getLooper().quit();
        stopSelf();

    }
    private static final int MAX_VMS_ATTEMPTS = 3;
    Messenger clientType4Messenger; // messenger for client type 4
    private Messenger clientType256Messenger; // messenger for client type 256
    private Messenger clientType32Messenger; // messenger for client type 32
    private Messenger argosMessenger; // messenger for client type 1024
    private Messenger clientType2048Messenger; // messenger for client type 2048
    Set<Messenger> pendingClients = new HashSet<>(); // List of all register messengers requesting a location update

    private ServicePreferences connectionManager;
    private Vms vms;
    private Date lastLocationTime;
    private boolean alertPending = false;

    @Override
    public boolean handleMessage(Message message) {
        AppLogger.debug(TAG, "handleMessage: " + message.what);
        AppLogger.debug(TAG, "handleMessage type: " + message.arg1);
        switch (message.what) {
            case -10:
                checkRssiState();
                break;

            case -9:
                // Forget the last known location and request a new one.
                vms = null;
                lastLocationTime = null;
                thoriumService.setLocation(null);
                try {
                    thoriumService.getVms(null, true);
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
                processOutgoingMessages();
                break;

            case -6:
                processIncomingMessages();
                break;

            case -5:
                handleThoriumXConnection();
                break;

            case -2:
                processNextTransferBlock(message.arg1);
                break;

            case 0:
                if (message.replyTo == null) {
                    break;
                }
                Messenger registerReplyTo = message.replyTo;
                int clientRegisterType = message.arg1;

                if (clientRegisterType == 0) {
                    registeredClients.add(registerReplyTo);
                } else {

                    if ((0x1 & clientRegisterType) > 0) {
                        clientType1Messenger = registerReplyTo;
                    }
                    if ((0x80 & clientRegisterType) > 0) {
                        clientType128Messenger = registerReplyTo;
                    }
                    if ((0x2 & clientRegisterType) > 0) {
                        formReplyTo = registerReplyTo;
                    }
                    if ((0x4 & clientRegisterType) > 0) {
                        clientType4Messenger = registerReplyTo;
                    }
                    if ((0x10 & clientRegisterType) > 0) {
                        fallbackMessenger = registerReplyTo;
                    }
                    if ((0x8 & clientRegisterType) > 0) {
                        clientType8Messenger = registerReplyTo;
                    }
                    if ((0x20 & clientRegisterType) > 0) {
                        clientType32Messenger = registerReplyTo;
                    }
                    if ((0x40 & clientRegisterType) > 0) {
                        dteReplyTo = registerReplyTo;
                    }
                    if ((0x100 & clientRegisterType) > 0) {
                        clientType256Messenger = registerReplyTo;
                    }
                    if ((0x200 & clientRegisterType) > 0) {
                        clientType512Messenger = registerReplyTo;
                    }
                    if ((0x400 & clientRegisterType) > 0) {
                        argosMessenger = registerReplyTo;
                    }
                    if ((0x800 & clientRegisterType) > 0) {
                        clientType2048Messenger = registerReplyTo;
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
                        if (((0x1 & clientDeregisterType) > 0) && clientType1Messenger != null
                                && clientType1Messenger.equals(deregisterReplyTo)) {
                            clientType1Messenger = null;
                        }
                        if (((0x80 & clientDeregisterType) > 0) && clientType128Messenger != null && clientType128Messenger.equals(deregisterReplyTo)) {
                            clientType128Messenger = null;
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
                        thoriumService = new LeoTstThoriumService();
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
                            thoriumService.initChannels();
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
                                            beaconApi.writeReport(fileWriter);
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

                                sendAdminCommand(client_id, requestType, isDefaultDiagnostics ? "RunDiagnostics.txt" : "RunDiagnosticsLight.txt", stringBuilder.toString());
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
                        thoriumService.clearMessages(FormType.ALERT, NetworkType.IRIDIUM);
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
                setupRepeatedPdr(message.arg1 == 1, message.arg2, message.replyTo);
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
                    NetworkState state = thoriumService.getNetworkState();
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
    private static final String wakeLockTag = "KeepCMServiceWakeLock";
    private static final int retryLimit = 30;
    private static final int timeout = 30000;
	/**
	 * 1000 × 60 × 30 = 1,800,000 ms.
	 */
	private static final long PERIOD_30_MIN_MS 	= 1000 * 60 * 30;
    private FesRepository dbHelper;
    private com.belvaren.marlinweather.prefs.WeatherPreferences mWeatherDataHelper;
    private PowerManager.WakeLock mWakeLock;
    private Thread mWorkerThread;

    private EventReceiver mStateReceiver;

    private boolean downloadInProgress = false;

    /**
     * Keyed by a short file id. TreeMap keeps the entries ordered by that id.
     *
     * Read handles keyed by transfer id, so later packets of one transfer reuse the handle opened
     * for its first packet.
     *
     * Open files are keyed by transfer request id; an entry is closed and removed when its
     * transfer completes.
     *
     * Outgoing files, closed and removed once a transfer completes.
     */
    private Map<Short, RandomAccessFile> openFiles;

    private Map<Short, String> mFileNames;

    /**
     * Incoming temp files, keyed by transfer id.
     *
     * This holds one open file per incoming transfer, keyed by transfer id. An entry is removed
     * only when the transfer completes.
     */
    private Map<Short, RandomAccessFile> mReadFileHandles;

    @Override
    public IBinder onBind(Intent intent)
    {
        AppLogger.debug(TAG, "CM service bound");
        // Blocks the binding thread until run() has created the messenger on the worker thread. If
        // interrupted while waiting, the loop exits and the binding gets a null binder.
        while (serviceMessenger == null)
        {
            try
            {
                Thread.sleep(200);
            } catch (InterruptedException e)
            {
                break;
            }
        }
        if (serviceMessenger != null)
        {
            return serviceMessenger.getBinder();
        } else
        {
            return null;
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        MmRequests.useCmmService();
        EventBus.getDefault().register(this);
        // Initialize the ConnectionManager with the provided settings
        connectionManager = ServicePreferences.getInstance(this);
        adminSettings = new AppPreferences(getApplicationContext());
        mWeatherDataHelper = new com.belvaren.marlinweather.prefs.WeatherPreferences(getApplicationContext());
        formSettings = new DeveloperModePreferences(getApplicationContext());
        rssiSettings = new RssiSettings(getApplicationContext());

        dbHelper = new FesRepository(getContentResolver());
        notificationHelper = new NotificationHelper(getApplicationContext());
        thoriumId = getSavedTid();
        initThoriumService();
        registeredClients = new ArrayList<Messenger>();

        PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);

        //Launch the worker thread
        mWakeLock.acquire();
        mWorkerThread = new Thread(this);
        mWorkerThread.start();
        // setup the BroadcastReceiver to receive the iridium service started event

        IntentFilter f = new IntentFilter("cls.thoriumx.IridiumServiceAPI.IRIDIUM_SERVICE_STARTED_BEVENT");
        f.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        f.addAction("cls.thoriumx.IridiumServiceAPI.IRIDIUM_SERVICE_USER_MESSAGE_SENT_BEVENT");
        f.addAction("cls.thoriumx.IridiumServiceAPI.IRIDIUM_SERVICE_DOWNLOADED_NEW_USER_MESSAGE_BEVENT");
        f.addAction("cls.thoriumx.IridiumServiceAPI.IRIDIUM_SERVICE_USER_MESSAGE_FAILED_TO_SEND_BEVENT");
        f.addAction("cls.thoriumx.IridiumServiceAPI.IRIDIUM_SERVICE_USER_MESSAGE_TIMED_OUT_BEVENT");
        f.addAction("cls.thoriumx.IridiumServiceAPI.IRIDIUM_SERVICE_USER_MESSAGE_RETRY_TO_SEND_BEVENT");
        f.addAction("cls.thoriumx.IridiumServiceAPI.IRIDIUM_SERVICE_NEW_GPS_FIX_REQUEST_BEVENT");
        f.addAction("cls.thoriumx.IridiumServiceAPI.IRIDIUM_SERVICE_DOWNLOADED_NEW_ALERT_BEVENT");
        f.addAction(Intent.ACTION_SCREEN_ON);
        // The worker thread started above may not have created the handler yet, so this can pass
        // null. run() hands the handler to the receiver if the receiver already exists. Between
        // the two paths the receiver always ends up with the looper handler, so keep both.
        mStateReceiver = new EventReceiver(handler);
        registerReceiver(mStateReceiver, f);
        mReadFileHandles = new TreeMap<Short, RandomAccessFile>();
        openFiles = new TreeMap<Short, RandomAccessFile>();
        mFileNames = new TreeMap<Short, String>();

        bluetoothAdapter = BluetoothConnection.getBluetoothAdapter(this);
        handleCrashedRequest();
        AppLogger.debugWithFlag(TAG, "CM service created", true);
        startForegroundNotification();
    }

    @Override
    public void onDestroy()
    {
        AppLogger.debugWithFlag(TAG, "CM service destroyed", true);
        if (thoriumService != null)
        {
            thoriumService.disconnect();
        }
        // Unregistering receiver
        if (mStateReceiver != null)
        {
            unregisterReceiver(mStateReceiver);
            mStateReceiver = null;
        }
        if (handler != null)
        {
            // Quitting the looper makes Looper.loop() in run() return, which ends the worker
            // thread. The interrupt below is only a second signal.
            handler.getLooper().quit();
            handler = null;
        }
        if (mWorkerThread != null)
        {
            mWorkerThread.interrupt();
            mWorkerThread = null;
        }
        // Unregister Messenger client
        serviceMessenger = null;
        EventBus.getDefault().unregister(this);
        // Clear the Service structures
        if (openFiles != null)
        {
            // Each handle is closed individually, and a failed close is ignored so the remaining
            // handles are still closed.
            for (RandomAccessFile openFile : openFiles.values()) {
                if (openFile != null) {
                    try
                    {
                        openFile.close();
                    } catch (IOException ignored)
                    {
                    }
                }
            }
            openFiles.clear();
            openFiles = null;
        }
        if (mReadFileHandles != null)
        {
            for (RandomAccessFile readFile : mReadFileHandles.values()) {
                if (readFile != null) {
                    try
                    {
                        readFile.close();
                    } catch (IOException ignored)
                    {
                    }
                }
            }
            mReadFileHandles.clear();
            mReadFileHandles = null;
        }
        if (mFileNames != null)
        {
            mFileNames.clear();
            mFileNames = null;
        }
        if (mWakeLock != null)
        {
            mWakeLock.release();
            mWakeLock = null;
        }
        super.onDestroy();
        // Runs after super.onDestroy(). The foreground notification is removed together with the
        // service.
        stopForeground(true);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(ThoriumXManager.ServiceConnectedEvent event)
    {
        // Runs on an EventBus background thread, not the worker looper. thoriumId is written here
        // and in onCreate without synchronisation.
        if (thoriumService.isAvailable())
        {
            try
            {
                AppLogger.info(TAG, "Thoriumx is connected");
                thoriumId = thoriumService.getThoriumId();
                AppLogger.info(TAG, "TID is " + thoriumId);
            } catch (ThoriumException e)
            {
                AppLogger.errorWithStackTrace(TAG, "Error getting the TID", e);
            }
        }
    }

    @Override
    public void onLocationChanged(Location location)
    {
        if (locationHelper != null)
        {
            // Only the first fix is used. Updates are removed as soon as one location arrives.
            locationHelper.removeUpdates(this);
        }
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId)
    {
        AppLogger.setLogFile(this.getFilesDir().getAbsolutePath() + File.separator + "ErrorLog_CM.log");
        // The crash handler is installed process-wide on every start command and replaces any
        // earlier default handler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(Environment.getExternalStorageDirectory() + File.separator + "unhandled/CMSERVICE", getApplicationContext()));
        AppLogger.debugWithFlag(TAG, "CM service started", true);
        // START_STICKY restarts pass a null intent, which only re-posts the foreground
        // notification.
        if (intent != null)
        {
            if (intent.getAction() != null)
            {
                String action = intent.getAction();
                if ("espresso.intent.action.MOCK_SERVICE".equals(action))
                {
                    AppLogger.info(TAG, "Mock API");
                    // An instrumented test can inject its own parcelable service. The current
                    // request is then cleared so the mock starts with nothing pending.
                    if (intent.getParcelableExtra("espresso.extras.EXTRA_MOCK_SERVICE") != null)
                    {
                        thoriumService = (ThoriumService) intent.getParcelableExtra("espresso.extras.EXTRA_MOCK_SERVICE");
                        ((MockThoriumService) thoriumService).setContext(CMService.this);
                        clearCurrentRequest();
                    } else
                    {
                        thoriumService = new MockThoriumService(CMService.this, 599999);
                    }
                } else if ("espresso.intent.action.STOP_MOCK_SERVICE".equals(action) && (thoriumService instanceof MockThoriumService))
                {
                    initThoriumService();
                }
            }
        }
        startForegroundNotification();
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
        AppLogger.debug(TAG, "onTaskRemoved");
        // Alarms are cancelled and the service stops on task removal only in demo mode. Otherwise
        // the service keeps running after the task is swiped away.
        if (DemoMode.isDemoAvailable()) {
            AlarmScheduler.disableReceiver(this, DataConsumptionPeriodicCheckingReceiver.class);
            AlarmScheduler.cancelBroadcast(this, "com.belvaren_marlin.DATA_CONSUMPTION_ALARM");
            AlarmScheduler.disableReceiver(this, LocationScheduledReceiver.class);
            AlarmScheduler.cancelBroadcast(this, "com.belvaren_marlin.LOCATION_ALARM");
            AlarmScheduler.disableReceiver(this, ThoriumXCheckMailboxPeriodicReceiver.class);
            AlarmScheduler.cancelBroadcast(this, "com.belvaren_marlin.CHECK_MAILBOX_ALARM");
            stopForeground(true);
            stopSelf();
        }
    }

    @Override
    public void run()
    {
        Looper.prepare();
        handler = new Handler(Looper.myLooper(), this);
        // The receiver is built in onCreate on another thread and may not exist yet. In that case
        // it was constructed after the volatile handler was published and picked it up there.
        if (mStateReceiver != null)
        {
            mStateReceiver.setHandler(handler);
        }
        serviceMessenger = new Messenger(handler);
        AppLogger.debug(TAG, "CM Messenger created");

        if (DialogUtils.isIxModel() && !DemoMode.isDemoAvailable()) {
            // Messages run in queue order, so on Ix models outside demo mode message -5 is always
            // handled before -1.
            handler.sendEmptyMessage(-5);
        }
        handler.sendEmptyMessage(-1);

        // Blocks until the looper is quit in onDestroy.
        Looper.loop();
    }

    private boolean processIncomingMessages(@NonNull NetworkType networkType) throws ThoriumException
    {
        boolean messageFound = false;
        // listMessages returns List<BaseMessage>. The raw cast is unchecked, so an element of
        // another type fails only when it is read as FullMessage.
        for (FullMessage sgMessage : (List<FullMessage>) (List) thoriumService.listMessages(FormType.MAIL, networkType))
        {
            // Any listed message of any form type resets downloadInProgress, so one received
            // message marks the download as finished.
            downloadInProgress = false;
            AppLogger.debug(TAG, "Received message from " + sgMessage.getSender());
            AppLogger.debug(TAG, "Sent to: " + sgMessage.getText());
            // weather data
            if (sgMessage.getText().startsWith("weather"))
            {
                handleWeatherEmail(sgMessage);
            }
            else
            {
                sendArgosLocations(sgMessage);
            }
            messageFound = true;
        }

        for (FullMessage eformMessage : (List<FullMessage>) (List) thoriumService.listMessages(FormType.EFORM, networkType))
        {
            if (eformMessage != null)
            {
                downloadInProgress = false;
                AppLogger.debug(TAG, "Received message from " + eformMessage.getSender());
                messageFound = true;
            }
        }

        for (CommandMessage m : (List<CommandMessage>) (List) thoriumService.listMessages(FormType.FREEFORM, networkType))
        {
            if (m != null)
            {
                downloadInProgress = false;
                AppLogger.debug(TAG, "Received free form message body: " + m.getBody());
                handleFreeFormMessage(m, networkType);
                messageFound = true;
            }
        }

        if (DialogUtils.isIxModel()) {
            // On Ix models every listed alert is handled, and each valid weather alert sets
            // alertPending again. The alert text is decoded from getPayload(), while the other
            // branch uses getBody().
            for (BaseMessage b : thoriumService.listMessages(FormType.ALERT, networkType)) {
                if (b instanceof MessageBody) {
                    MessageBody message = (MessageBody) b;
                    AppLogger.info(TAG, "Received alert " + new String(message.getPayload()));

                    if (DialogUtils.isCompatibleBuild()) {
                        byte[] alertBytes = Base64.decode(message.getPayload(), Base64.DEFAULT);
                        if (handleWeatherAlertBytes(alertBytes)
                                && FormSetting.MARLINWEATHER.isEnabled()) {
                            // Notify about the pending weather alert
                            Intent intent = new Intent();
                            intent.setAction("com.belvaren_marlin.action.marlinweatheralert");
                            CMService.this.sendBroadcast(intent);
                            alertPending = true;
                        }
                    }

                    // Counts as found for any MessageBody, even when the build is not compatible
                    // and the alert was not decoded.
                    messageFound = true;
                }
            }
        } else {
            // On other models only one alert is handled at a time. While one is pending, new
            // alerts are left unread. Only the first listed alert is decoded.
            if (!alertPending) {
                List<BaseMessage> alertList = thoriumService.listMessages(FormType.ALERT, networkType);
                if (alertList == null || alertList.isEmpty()) {
                    AppLogger.debug(TAG, "null message received!");
                } else {
                    MessageBody message = (MessageBody) alertList.get(0);
                    AppLogger.debug(TAG, "Received alert: ");
                    downloadInProgress = false;
                    try {
                        // Malformed Base64 throws IllegalArgumentException, which is caught below.
                        // The alerts are then cleared so the same bad alert is not read again on
                        // the next pass.
                        byte[] alertBytes = Base64.decode(message.getBody(), Base64.DEFAULT);
                        if (handleWeatherAlertBytes(alertBytes)) {
                            if (FormSetting.MARLINWEATHER.isEnabled()) {
                                // Notify about the pending weather alert
                                Intent intent = new Intent();
                                intent.setAction("com.belvaren_marlin.action.marlinweatheralert");
                                CMService.this.sendBroadcast(intent);
                                this.alertPending = true;
                            } else {
                                //delete alert
                                thoriumService.clearMessages(FormType.ALERT, networkType);
                            }
                        } else {
                            //delete alert
                            thoriumService.clearMessages(FormType.ALERT, networkType);
                        }

                        messageFound = true;
                    } catch (IllegalArgumentException ex) {
                        AppLogger.errorWithStackTrace(TAG, ex.getMessage(), ex);
                        try {
                            thoriumService.clearMessages(FormType.ALERT, networkType);
                        } catch (ThoriumException thoriumException) {
                            AppLogger.errorWithStackTrace(TAG, ex.getMessage(), ex);
                        }
                    }
                }
            }
        }

        return messageFound;
    }

    private void sendIridiumStatus(Messenger messenger)
    {
        try
        {
            // The status is sent only on Ix models backed by ThoriumXManager. Otherwise the client
            // receives nothing. When the service is unavailable, only the bound flag is sent with
            // what 17.
            if (DialogUtils.isIxModel() && thoriumService instanceof ThoriumXManager)
            {
                Bundle data = new Bundle();
                boolean isServiceAvailable = thoriumService.isAvailable();
                data.putBoolean("key_thorium_x_real_values_is_bound_to_service", isServiceAvailable);
                if (isServiceAvailable)
                {
                    IrdSvcOperatingStatus ops = thoriumService.getOperatingStatus();
                    byte rssi = ops.getIrdRssi();
                    data.putByte("key_thorium_x_real_values_rssi_values", rssi);
                    boolean power = ops.isIrdPower();
                    data.putBoolean("key_thorium_x_real_values_modem_turned_on", power);
                    long lastGpsTimestamp = ops.getLastReportTime();
                    data.putLong("key_thorium_x_real_values_last_gps_time", lastGpsTimestamp);
                    long iridiumRuntime = ops.getRuntime();
                    data.putLong("key_thorium_x_real_values_svc_running_time", iridiumRuntime);
                }
                Message m = new Message();
                m.what = 17;
                m.setData(data);
                messenger.send(m);
            }
        } catch (RemoteException | ThoriumException e)
        {
            AppLogger.errorWithStackTrace(TAG, e.getMessage(), e);
        }
    }

    private void handleArgosSyncTransmitters(@NonNull Message msg)
    {
        // Get the ARGOS sync transmitters request from the bundle sent by the
        // client
        Bundle data = msg.getData();
        // The class loader must be set before getParcelable, or the bundle cannot unmarshal the
        // ArgosSyncRecord.
        data.setClassLoader(ArgosSyncRecord.class.getClassLoader());
        ArgosSyncRecord transmittersRequest = data.getParcelable("key_argos_sync_transmitters_parcelable");
        if (transmittersRequest != null)
        {
            // Before saving the new sync request, finish any pending syncs
            ArgosProviderDao.finishAllPendingSyncs(this);
            // Save the sync request in the ARGOS DB;
            transmittersRequest.setStartDate(new Date());
            transmittersRequest.setStatus(0);
            transmittersRequest = ArgosProviderDao.saveSyncLog(this, transmittersRequest);
            if (transmittersRequest != null)
            {
                // Save the request in the CM DB
                long cmdbResult = CmdbUtils.addRequest(this, msg.getData().getLong("key_client_id"),
                        22, transmittersRequest.getId());
                // A result of 0 is treated as a failed insert into the CM request table.
                if (cmdbResult != 0L)
                {
                    if (argosMessenger != null)
                    {
                        try
                        {
                            Bundle obectBundle = new Bundle();
                            obectBundle.putParcelable("key_argos_sync_transmitters_parcelable",
                                    transmittersRequest);
                            Message productRefMsg = Message.obtain(null, 23);
                            productRefMsg.setData(obectBundle);
                            argosMessenger.send(productRefMsg);
                        } catch (RemoteException e)
                        {
                            AppLogger.debug(TAG, "Error sending ARGOS ArgosSyncTransmittersRequest status update : " + e);
                        }
                    }
                } else
                {
                    AppLogger.error(TAG,
                            "Error - ArgosSyncTransmittersRequest has not been inserted in the CM Request table");
                }
            } else
            {
                AppLogger.error(TAG,
                        "Error - ArgosSyncTransmittersRequest has not been inserted in the ARGOS db");
            }
        } else
        {
            AppLogger.error(TAG,
                    "Error - null reference for the ArgosSyncTransmittersRequest object to insert");
        }
    }

    private void handleArgosSyncAccount(@NonNull Message msg)
    {
        // Get the ARGOS sync account request from the bundle sent by the client
        Bundle data = msg.getData();
        data.setClassLoader(ArgosSyncAccount.class.getClassLoader());
        ArgosSyncAccount accountRequest = data.getParcelable("key_argos_sync_account_parcelable");
        if (accountRequest != null)
        {
            // Before saving the new sync request, finish any pending syncs of the account
            ArgosProviderDao.finishPendingSyncsForAccount(this, accountRequest.getAccountId());
            // Save the sync request in the ARGOS DB;
            accountRequest.setStartDate(new Date());
            accountRequest.setStatus(0);
            accountRequest = ArgosProviderDao.saveSyncRecord(this, accountRequest);
            if (accountRequest != null)
            {
                // Save the request in the CM DB
                long cmdbResult = CmdbUtils.addRequest(this, msg.getData().getLong("key_client_id"),
                        21, accountRequest.getId());
                if (cmdbResult != 0L)
                {
                    if (argosMessenger != null)
                    {
                        try
                        {
                            Bundle obectBundle = new Bundle();
                            obectBundle.putParcelable("key_argos_sync_account_parcelable",
                                    accountRequest);
                            Message productRefMsg = Message.obtain(null, 22);
                            productRefMsg.setData(obectBundle);
                            argosMessenger.send(productRefMsg);
                        } catch (RemoteException e)
                        {
                            AppLogger.debug(TAG, "Error sending ARGOS ArgosSyncAccountRequest status update : " + e);
                        }
                    }
                } else
                {
                    AppLogger.error(TAG, "Error - ArgosSyncAccountRequest has not been inserted in the CM Request table");
                }
            } else
            {
                AppLogger.error(TAG, "Error - ArgosSyncAccountRequest has not been inserted in the ARGOS db");
            }
        } else
        {
            AppLogger.error(TAG, "Error - null reference for the ArgosSyncAccountRequest object to insert");
        }
    }

    /**
     * Precondition: thoriumService must be a BaseThoriumService, or this cast throws
     * ClassCastException. The mock services set in onStartCommand must satisfy this too.
     */
    private void registerMessageListener(Messenger sender)
    {
        ((BaseThoriumService) thoriumService).setListener(new MessengerCallback(this, sender));
    }

    /**
     * Send the ArgosSyncAccount pending in DB.
     */
    private boolean syncArgosAccount(long id, @NonNull NetworkType preferredNetwork)
    {
        ArgosSyncAccount syncRequest = null;
        boolean isAccountSent = false;
        try
        {
            // Find the request by its id
            syncRequest = ArgosProviderDao.getSyncRecordById(CMService.this, id);
            if (syncRequest != null)
            {
                // Get the ARGOS account corresponding to the request, so we can build the request
                // body
                TransmitterRef account = ArgosProviderDao.getAccountById(this, syncRequest.getAccountId());
                if (account != null)
                {
                    // Build the request body
                    String body = syncRequest.formatPair(account.getUsername(), account.getPassword());
                    syncRequest.buildRequest(account);

                    // The stored size is the body's character count, not its encoded byte count.
                    ArgosProviderDao.updateSyncRequestSize(this, syncRequest.getId(), body.length());

                    if (preferredNetwork == NetworkType.IRIDIUM) {
                        sendGetTransmitters(body);
                    } else {
                        sendArgosTcpRequest(syncRequest);
                    }


                    // If the message has been sent: update the request status on the DB
                    if (preferredNetwork == NetworkType.IRIDIUM) {
                        // Only Iridium sends are completed here, with status 3 and an end date of
                        // epoch 0. On other networks the record keeps its status 0 from creation.
                        syncRequest.setEndDate(new Date(0));
                        syncRequest.setStatus(3);
                        syncRequest = ArgosProviderDao.saveSyncRecord(this, syncRequest);
                    }

                    // The CM request is marked completed for both networks once the send call
                    // returns. It is also marked for a request that, on a non-Iridium network, has
                    // not yet finished.
                    CmdbUtils.markCompletedLogged(CMService.this, cmId);
                    isAccountSent = true;

                } else
                {
                    AppLogger.error(TAG, "Error - Cannot find corresponding account in ARGOS database. Cannot process request.");
                    throw new ArgosSyncException(getString(com.belvaren_marlin.R.string.argos_sync_error_message_cannot_find_account_in_db));
                }
            } else
            {
                AppLogger.error(TAG, "Error - Cannot find request in ARGOS database. Cannot process request.");
                throw new ArgosSyncException(getString(com.belvaren_marlin.R.string.argos_sync_error_message_cannot_find_request_in_db));
            }
        } catch (ArgosSyncException ex)
        {
            AppLogger.error(TAG, "Error when sending sync account request.");
            // syncRequest is null when the record lookup itself failed, so only the CM request can
            // be marked failed.
            if (syncRequest != null)
            {
                // Update the request in the database
                syncRequest.setEndDate(new Date());
                syncRequest.setStatus(2);
                syncRequest.setMessage(ex.getDetails());
                ArgosProviderDao.saveSyncRecord(this, syncRequest);
            }
            CmdbUtils.markFailedWithMessage(CMService.this, cmId, ex.getDetails());
        }
        // Report the request status when it was sent on Iridium or when an error occurred
        if ((argosMessenger != null) && (syncRequest != null) && ((preferredNetwork == NetworkType.IRIDIUM) || (!isAccountSent)))
        {
            Bundle obectBundle = new Bundle();
            obectBundle.putParcelable("key_argos_sync_account_parcelable", syncRequest);
            Message productRefMsg = Message.obtain(null, 22);
            productRefMsg.setData(obectBundle);
            try
            {
                argosMessenger.send(productRefMsg);
            } catch (RemoteException e)
            {
                AppLogger.debug(TAG, "Error sending Argos get transmitters status update : " + e);
            }
        }
        return isAccountSent;
    }

	private static final int STATUS_UNSET = -2;

	private static final int MODE_FALLBACK = 3;
	private String apid;

	/**
	 * Receives the outcome of one admin command and keeps the server's request id so the stored
	 * result can be matched to its request.
	 */
	private class AdminResultListener implements
			AdminResultCallback {
		private short mRequestId;
		private byte mCommand;

		public AdminResultListener(final short requestId,
				final byte command) {
			mRequestId = requestId;
			mCommand = command;
		}

		@Override
		public void onResult(final int status, final String message, final String filename) {
			Log.d(TAG, "CMService onCommandResult");
			// Commands 1 and 11 store nothing. For other commands the request id sits in the low
			// bits, the command from bit 24 and the status from bit 28. For example, request 5,
			// command 3 and status 0 give 5 + 3 × 16777216 = 50331653.
			if (mCommand != 1
					&& mCommand != 11) {
				// Status, command and request id packed into one reference id.
				final long refId = mRequestId + (mCommand << 24)
						+ (long) (status << 28);
				// A status of 0 stores the filename and any other status stores the message.
				final String customMessage = status == 0 ? filename : message;
				CmdbUtils.addRequest(CMService.this, 0L,
						-4, customMessage,
						refId);
			}
			AppLogger.debug(TAG, "AdminResultListener mCommand " + mCommand);
			AppLogger.debug(TAG, "AdminResultListener mRequestId " + mRequestId);
			AppLogger.debug(TAG, "AdminResultListener message " + message);
			AppLogger.debug(TAG, "AdminResultListener filename " + filename);
		}
	}

	private void handleWeatherRequest(Message msg) {
		if (msg.getData() != null) {
			long id = msg.getData().getLong("key_weather_id");
			double lat = msg.getData().getDouble("key_weather_lat");
			double lon = msg.getData().getDouble("key_weather_lon");
			ConnectionMode strategy = ConnectionMode.fromId(msg.getData()
					.getInt("key_cm_channel_strategy_type"));
			// These fields are overwritten by every weather message, including with null when a
			// key is missing.
			this.fallbackSuffix = msg.getData().getString("key_thoriumid");
			this.email = msg.getData().getString("key_email");
			this.apid = msg.getData().getString("key_apid");
			AppLogger.debug(TAG, "Apid : " + this.apid);
			AppLogger.debug(TAG,
					"Strategy : "
							+ ((strategy == null) ? "null" : strategy.getCode()));

			AppLogger.debug(TAG, "Storing weather request: " + id + " " + lat
					+ " " + lon);
			// The stored weather row id becomes the reference of request type 2. The client gets a
			// reply only when both inserts succeed.
			long refId = CmdbUtils.addWeatherRequest(this, msg.getData());
			if (refId != -1L) {

				long requestId = CmdbUtils.addRequest(this, msg.getData()
						.getLong("key_client_id"),
						2, refId);

				AppLogger.debug(TAG, "request Id " + requestId);
				if (requestId != -1L) {
					if (msg.replyTo != null) {
						Bundle cData = new Bundle();
						cData.putInt("key_request_status",
								0);
						cData.putLong("key_cm_id", requestId);
						cData.putLong(
								"key_client_id",
								msg.getData().getLong("key_client_id"));
						// A reply with what 2 and status 0 confirms the queued request and returns
						// its id.
						Message cMsg = Message.obtain(null,
								2);
						cMsg.setData(cData);
						try {
							msg.replyTo.send(cMsg);
						} catch (RemoteException e) {
							AppLogger.errorWithStackTrace(TAG,
									"Error sending response to weather request: ",
									e);
						}
					} else {
						AppLogger.debug(TAG,
								"Null replyTo in weather request.");
					}
				} else {
					AppLogger.error(TAG, "Error adding weather request to the database.");
				}
			} else {
				AppLogger.error(TAG,"There was a problem adding the weather request to the database.");
			}
		} else {
			AppLogger.error(TAG,"There is no data in the request message for sending file.");
		}
	}

	public static void startCMService(@NonNull Context context) {
		ServicePreferences preferences = ServicePreferences
				.getInstance(context);
		// Under the instrumentation test runner the real service is not started. Otherwise a
		// leftover mock flag is cleared before starting.
		if (preferences.isMockServiceRunning()) {
			if (EspressoUtils.isAndroidJUnitRunnerPresent()) {
				// don't start for tests
				return;
			} else {
				preferences.setMockServiceRunning(false);
			}
		}
		androidx.core.content.ContextCompat.startForegroundService(context, new Intent(context, CMService.class));
	}

	private void checkRssiState() {
		AppLogger.debug(TAG, "RSSI : Check RSSI state in CMService");
		long lastTimeRssiRequest = rssiSettings.getLastTimeRssiRequestOrDefault(-1L);
		long currentDate = new Date().getTime();
		long elapsedTime = currentDate - lastTimeRssiRequest;
		long minRssiAcquisition = rssiSettings.getMinimumDelayBeforeNewRssi();
		// The delay setting is in minutes, so 15 becomes 900000 ms. With no stored request time
		// the default is -1, the elapsed time is the whole clock value and a scan is launched.
		long minRssiAcquisitionMs = minRssiAcquisition * 60L * 1000L;
		AppLogger.debug(TAG, "RSSI : Last Rssi date : " + lastTimeRssiRequest
				+ ", currentDate : " + currentDate + ", elapsed time : "
				+ elapsedTime + ", minimumTimeBeforeAcquisition : "
				+ minRssiAcquisitionMs);
		if (elapsedTime > minRssiAcquisitionMs) {
			// Only ThoriumXManager can launch a coverage scan. Other services skip it without
			// updating the timestamp.
			if (thoriumService instanceof ThoriumXManager) {
				try {
					AppLogger.debug(TAG, "RSSI : Launch request Iridium coverage");
					IrdSvcReturnCode code = this.thoriumService.launchIridiumCoverage();
					// The time and pending flag are saved only when the modem accepts the scan, so
					// a refused scan is retried on the next check.
					if (code != null
							&& code == IrdSvcReturnCode.IRID_SVC_RET_OK_MODEM_WILL_BE_ENABLED_SOON_FOR_COVERAGE_SCAN) {

						AppLogger.debug(TAG, "RSSI : launchIridiumCoverageThoriumX - Save date for RSSI request");
						rssiSettings.setLastTimeRssiRequest(System.currentTimeMillis());

						AppLogger.debug(TAG, "RSSI : Save RSSI request to pending");
						rssiSettings.setRssiRequestPending(true);

						if (fallbackMessenger != null) {
							AppLogger.debug(TAG, "RSSI : Request TST location from Home client");
							Message msg = Message.obtain(handler, 8);
							fallbackMessenger.send(msg);
						}
					}
				} catch (ThoriumException | RemoteException e) {
					AppLogger.error(TAG, "Error while requesting Iridium coverage : " + e);
				}
			}
		} else {
			AppLogger.debug(TAG, "RSSI : No need to launch request for Iridium coverage, it's too early");
		}
	}

	private void handleSendZoneList(Message msg) {
		AppLogger.debug(TAG, "sendZoneList");
		if (msg.getData() != null) {

			long zoneId = CmdbUtils.addZoneList(this, msg.getData());

			AppLogger.debug(TAG, "sendZoneList zoneID: " + zoneId);
			if (zoneId != -1L) {

				// The ids are updated only once the zone list has been stored.
				this.fallbackSuffix = msg.getData().getString("key_thoriumid");
				this.email = msg.getData().getString("key_email");

				AppLogger.debug(TAG, "Thorium Id: " + this.fallbackSuffix
						+ " Email: " + this.email);

				// Request type 14 refers to the stored zone list row.
				CmdbUtils.addRequest(this, msg.getData().getLong(
								"key_client_id"),
						14, zoneId);
				AppLogger.debug(TAG, "sendZone List After writing Request to DB");

			} else {
				AppLogger.error(TAG, "There was a problem adding the Zone List to the database.");
			}
		} else {
			AppLogger.error(TAG, "There is no data in the request message for sending Zone List.");
		}
	}

	private void handleFishRecommendationsRefresh(Message msg) {
		boolean isRequestAdded = CmdbUtils.addRequest(this, msg.getData()
				.getLong("key_client_id"),
				19) != -1L;
		if (!isRequestAdded) {
			// The request could not be stored, so the refresh button timer is reset.
			PreferenceUtils.put(this,
					"FISH_RECOMMENDATIONS_REFRESH_BTN_TIMER", -1);
		}
	}

	/**
	 * Returns the cursor placed on the first pending request whose channel can be used now, with
	 * that channel. If none can be used, the cursor is after the last row and the channel is the
	 * last one resolved, or null when there were no rows. The caller owns the cursor and must
	 * close it.
	 */
	private CursorRecord getNextPendingRequest() {
		Cursor cursor = CmdbUtils.getPendingSplit(this);
		NetworkType channel = null;
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {

				// Leaves currentRequestType holding the masked type of the row last examined, even
				// when no row is chosen.
				currentRequestType = cursor.getInt(cursor
						.getColumnIndex("TYPE"));
				AppLogger.debugWithFlag(TAG,
						"Request type before check: " + currentRequestType,
						true);
				boolean forceBluetooth = false;
				// Bit 16 flags a forced sending mode, the low 16 bits hold the request type.
				if (currentRequestType >= 0
						&& (0x10000 & currentRequestType) > 0) {
					forceBluetooth = true;
					currentRequestType = currentRequestType
							& 0xffff;
				}
				AppLogger.debugWithFlag(TAG, "CMService mCurrentRequestType : "
						+ this.currentRequestType, true);
				AppLogger.debug(TAG, "CMService Pending Request Details  : "
						+ cursor.getLong(cursor.getColumnIndex("CLIENT_ID"))
						+ ":: "
						+ cursor.getLong(cursor.getColumnIndex("REF_ID")));

				boolean hasNetworkConnection = NetworkUtils
						.isNetworkAvailable(getApplicationContext());
				boolean isConnectedToBeacon = thoriumService.isConnected();
				AppLogger.debug(TAG, "Network state : Internet -> "
						+ hasNetworkConnection);
				AppLogger.debug(TAG, "Network state : Connected to beacon -> "
						+ isConnectedToBeacon);

				channel = resolveChannelType(cursor.getLong(cursor
						.getColumnIndex("START_DATE")), this.currentRequestType,
						cursor.getLong(cursor.getColumnIndex("REF_ID")));
				boolean status = false;

				// For any beacon type other than TRITON, a cellular request goes over Iridium
				// instead.
				if (BeaconPreferences.getBeaconType(this) != ModemType.TRITON
						&& channel == NetworkType.CELLULAR) {
					channel = NetworkType.IRIDIUM;
				}

				// An Iridium request is picked when the beacon is connected. Type 6 is also picked
				// while disconnected unless the forced flag was set.
				if (channel == NetworkType.IRIDIUM) {
					if (isConnectedToBeacon
							|| (this.currentRequestType == 6
									&& !forceBluetooth)) {
						break;
					}
				} else {
					// Cellular state is queried only for channels other than Iridium.
					NetworkState cellularState = thoriumService.getNetworkState();
					status = cellularState == NetworkState.NETWORK_AVAILABLE;
					if ((channel == NetworkType.CELLULAR && status)
							|| (channel == NetworkType.INTERNET && hasNetworkConnection)) {
						break;
					} else if (channel == NetworkType.ANY
							&& (hasNetworkConnection || isConnectedToBeacon || status)) {
						if (hasNetworkConnection) {
							channel = NetworkType.INTERNET;
						} else if (status) {
							channel = NetworkType.CELLULAR;
						} else if (isConnectedToBeacon) {
							channel = NetworkType.IRIDIUM;
						}
						break;
					}
				}
				cursor.moveToNext();
			}
		}
		return new CursorRecord(cursor, channel);
	}

	private void handleRetrieveConfigFile(Message msg) {
		Bundle data = msg.getData();
		String fileName = data
				.getString("key_command_config_file_type");
		int requestId = data
				.getInt("key_command_config_request_id");
		// Only "tcpipconfig" (type 11) and "formconfig" (type 12) queue a request, and any other
		// name is ignored. A missing request id reads as 0.
		if (fileName != null) {
			if (fileName.equals("tcpipconfig")) {
				CmdbUtils
						.addRequest(this, -1L, 11,
								requestId);
			} else if (fileName.equals("formconfig")) {
				CmdbUtils.addRequest(this, -1L,
						12, requestId);
			}
		} else {
			AppLogger.error(TAG,
					"Cannot process retrieve config file request! Unknown type");
		}
	}

	private void handleStoreCommandResponse(Message msg) {
		if (msg.getData() != null) {

			String response = msg.getData().getString("key_cmd_resp");
			AppLogger.debug(TAG, "Storing command response: " + response);
			// Request type 4 is queued with no client id and no reference.
			CmdbUtils.addRequest(this, -1L, 4,
					-1L);

		} else {
			AppLogger.error(TAG, "There is no data in the request message for sending file.");
		}
	}

	/**
	 * Runs only while the crash key is stored. The first usable pending request is marked failed
	 * with a fixed message. The key is removed only after both cursors are closed, so an exception
	 * escaping earlier leaves it set and the cleanup runs again next time.
	 */
	private void handleCrashedRequest() {
		final net.grandcentrix.tray.AppPreferences appSettings = new net.grandcentrix.tray.AppPreferences(getApplicationContext());
		if (!appSettings.contains("UNCAUGHT_EXCEPTION_FAIL_REQUEST")) {
			return;
		}

		AppLogger.debug(TAG, "Crashing request found");
		Cursor byLocationCursor = null;
		CursorRecord record = getNextPendingRequest();
		Cursor cursor = record.getCursor();
		try {
			// getNextPendingRequest leaves the cursor after the last row when nothing is usable,
			// so nothing is marked failed.
			if (!cursor.isAfterLast()) {
				long requestId = cursor.getLong(cursor
						.getColumnIndex("_ID"));
				AppLogger.debug(TAG, "Crashing request ID: " + requestId);

				CmdbUtils.markFailedWithMessage(getApplicationContext(), requestId,
						"Unable to process this request.");

				int failedRequestType = cursor.getInt(cursor
						.getColumnIndex("TYPE"));
				// Type 6 errors are reported unless developer mode is on with sending of form
				// errors turned off.
				if (failedRequestType == 6) {
					boolean sendFormError = !formSettings
							.isDeveloperModeEnabled()
							|| formSettings.isSendingOfFormErrors();
					if (sendFormError) {
						long refId = cursor.getLong(cursor
								.getColumnIndex("REF_ID"));
						try {
							byLocationCursor = CmdbUtils.getForm(
									getApplicationContext(), refId);
							if (byLocationCursor != null && byLocationCursor.getCount() > 0) {
								if (byLocationCursor.moveToFirst()) {
									String fileName = byLocationCursor
											.getString(byLocationCursor
													.getColumnIndex("FORM_FILE"));
									// The stored crash message is reported, or "Uncaught
									// Exception" if the key has no string.
									String exceptionMessage = appSettings
											.getString(
													"UNCAUGHT_EXCEPTION_FAIL_REQUEST",
													"Uncaught Exception");
									reportFormProcessingError(
											fileName,
											new FormProcessingException(
													exceptionMessage));
								}
							}
						} finally {
							if (byLocationCursor != null) {
								byLocationCursor.close();
							}
						}
					}
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		appSettings.remove("UNCAUGHT_EXCEPTION_FAIL_REQUEST");
	}

	private void handleThailandFishingMessage(Message msg) {
		AppLogger.debug(TAG, "sendThailandFishingMessage Method");
		if (msg.getData() != null) {

			long refId = CmdbUtils
					.addBeaconEvent(getApplicationContext(), msg.getData());
			if (refId != -1L) {
				// Request type 20 refers to the stored beacon event. The reply follows the same
				// rule as weather requests.
				long requestId = CmdbUtils.addRequest(this, msg.getData()
								.getLong("key_client_id"),
						20, refId);
				AppLogger.debug(TAG, "Adding new thailand fishing send event request: " + requestId);
				if (requestId != -1L) {
					if (msg.replyTo != null) {
						Bundle cData = new Bundle();
						cData.putInt("key_request_status",
								0);
						cData.putLong("key_cm_id", requestId);
						cData.putLong("key_client_id",
								msg.getData().getLong(
										"key_client_id"));
						Message cMsg = Message.obtain(null,
								2);
						cMsg.setData(cData);
						try {
							msg.replyTo.send(cMsg);
						} catch (RemoteException e) {
							AppLogger.errorWithStackTrace(TAG,
									"Error sending thailand fishing event response to the module: ", e);
						}
					} else {
						AppLogger.debug(TAG, "Null replyTo in thailand fishing event request.");
					}
				} else {
					AppLogger.error(TAG, "Error adding thailand fishing event request to the database.");
				}
			} else {
				AppLogger.error(TAG,
						"There was a problem adding the thailand fishing event to the database.");
			}
		} else {
			AppLogger.error(TAG,
					"There is no data in the request message for sending the thailand fishing event.");
		}
	}

	private void handleArgosContent(@NonNull String received) throws ArgosSyncException {

		AppLogger.debug(TAG, "Received ARGOS content: " + received);
		AppLogger.debug(TAG, "ARGOS content size: " + received.length());
		final String[] parts = received.split(",");
		if (parts.length <= 0) {
			throw new ArgosSyncException(
					getString(com.belvaren_marlin.R.string.argos_sync_error_message_bad_format_received_data));
		}

		// A digit run longer than int range passes this check, but Integer.valueOf then throws
		// NumberFormatException rather than ArgosSyncException.
		if (!StringUtils.isNumeric(parts[0])) {
			throw new ArgosSyncException(
					getString(com.belvaren_marlin.R.string.argos_sync_error_message_bad_format_received_data_response_type));
		}

		final Integer responseType = Integer.valueOf(parts[0]);
		// Type 1 and type 2 go to different sync methods. Any other numeric type is ignored
		// without an error.
		switch (responseType) {
			case 1:
				syncArgosTransmitters(received);
				break;

			case 2:
				syncArgosLocations(received);
				break;
		}
	}

	private void requestBeaconTypeManagement(@NonNull ModemType beaconType) {
		Message newMsg = new Message();
		Bundle bundle = new Bundle();
		bundle.putSerializable("key_beacon_type_management",
				beaconType);
		newMsg.setData(bundle);
		// The message is handled directly on the calling thread and never passes through the
		// handler.
		setBeaconType(newMsg);
	}

	/**
	 * Returns the time of the last known fix, preferring GPS over network. With no fix it
	 * registers this service for updates every 30 s on each enabled provider and returns the
	 * current time.
	 */
	private long getGpsFix() {
		AppLogger.debug(TAG, "Getting GPS Fix");
		locationHelper = new LocationHelper(this);
		if (locationHelper != null) {
			boolean gpsEnabled = locationHelper
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
			boolean networkEnabled = locationHelper
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			Location networkLocation = null;
			Location gpsLocation;
			if (networkEnabled) {
				networkLocation = locationHelper
						.getLastLocation(LocationManager.NETWORK_PROVIDER);
			}
			if (gpsEnabled) {
				gpsLocation = locationHelper
						.getLastLocation(LocationManager.GPS_PROVIDER);
			} else {
				gpsLocation = null;
			}

			Location location = null;
			if (gpsLocation != null) {
				location = gpsLocation;
				AppLogger.debug(TAG, "Location provider:GPS");
			} else if (networkLocation != null) {
				AppLogger.debug(TAG, "Location provider:Network");
				location = networkLocation;
			}

			if (location != null) {
				AppLogger.debug(
						TAG,
						"GPS Fix:"
								+ location.getTime()
								+ "/"
								+ new SimpleDateFormat("HH:mm", Locale.US)
										.format(new Date(location.getTime())));
				return location.getTime();
			} else {
				AppLogger.debug(TAG, "GPS Fix null");
				if (gpsEnabled) {
					locationHelper.requestUpdates(
							LocationManager.GPS_PROVIDER, 30000L, 0.0F, this);
				}
				if (networkEnabled) {
					locationHelper.requestUpdates(
							LocationManager.NETWORK_PROVIDER, 30000L, 0.0F, this);
				}
				return System.currentTimeMillis();
			}
		} else {
			return System.currentTimeMillis();
		}
	}

	private void handleGetTritonParameterSettings(Message msg) {
		long beaconId = -1;
		if (thoriumService != null) {
			try {
				// The beacon event is stored first so a failure can mark it with status 2. If the
				// failure comes before the store, beaconId stays -1.
				beaconId = CmdbUtils.addBeaconEvent(this, msg.getData());
				PdrPeriod parameterSettings = thoriumService.getTritonParameterSettings();
				if (parameterSettings != null) {
					Bundle bundle = new Bundle();
					bundle.putParcelable(
							"CM_KEY_GET_TRITON_PARAMETER_SETTINGS",
							parameterSettings);
					Message newMsg = new Message();
					newMsg.what = 19;
					newMsg.setData(bundle);
					// The reply carries what 19. Nothing is sent when the settings are null.
					msg.replyTo.send(newMsg);
				}
			} catch (ThoriumException | RemoteException e) {
				CmdbUtils.setBeaconStatus(getApplicationContext(), beaconId, 2);
				AppLogger.errorWithStackTrace(TAG,
						"Error while getting parameterSettings", e);
			}
		}
	}

	/**
	 * Sends one reply per client id that has a row, built from the first row only. Ids with no row
	 * get no reply.
	 */
	private void handleGetRequestStatus(@NonNull final Message msg) {
		if (msg.replyTo != null && msg.getData() != null) {
			final long[] ids = msg.getData().getLongArray(
					"key_request_ids");
			if (ids != null) {
				for (long id : ids) {
					AppLogger.debug(TAG, "Getting status for request with client id #" + id);
					Cursor statusRow = null;
					try {
						statusRow = CmdbUtils.getRequestsByClient(this, id);
						if (statusRow != null && statusRow.moveToFirst()) {
							Bundle cData = new Bundle();
							int status = statusRow.getInt(statusRow
									.getColumnIndex("STATUS"));
							// Only STATUS 1 and 2 pass through. Every other value is reported as
							// 0, and only status 2 adds a code and message.
							if (status == 1) {
								cData.putInt("key_request_status",
										1);
							} else if (status == 2) {
								cData.putInt("key_request_status",
										2);
								cData.putInt("key_request_code", -1);
								String message = statusRow.getString(statusRow
										.getColumnIndex("MESSAGE"));
								cData.putString("key_request_message",
										message);
							} else {
								cData.putInt("key_request_status",
										0);
							}
							cData.putLong(
									"key_cm_id",
									statusRow.getLong(statusRow
											.getColumnIndex("_ID")));
							cData.putLong(
									"key_client_id",
									statusRow
											.getLong(statusRow
													.getColumnIndex("CLIENT_ID")));
							sendResponse(msg.replyTo, cData);
						} else {
							AppLogger.warning(TAG, "Client id: " + id + " not found");
						}
					} finally {
						if (statusRow != null) {
							statusRow.close();
						}
					}
				}
			}
		}
	}

	/**
	 * Synchronized so concurrent callers in this service each get their own transfer id.
	 */
	private synchronized int getStateCode() {
		return connectionManager.nextTransferId();
	}
    private int downloadAttempts = 0;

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
     * The saved device goes to the service's own handler as message 2 with the device in obj.
     * serviceMessenger must be set before this is called.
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
                serviceMessenger.send(msg);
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
    private int computeRssiState(@NonNull final IrdSvcOperatingStatus status) {
        // 1 - Update last RSSI result
        //region 1 - Update last RSSI result
        final boolean isIrdPower = status.isIrdPower();
        AppLogger.debug(TAG, "RSSI : Iridium modem is powered ON " + isIrdPower);
        final boolean rssiResult = status.isIrdNetworkWorking();
        AppLogger.debug(TAG, "RSSI : Iridium network available " + rssiResult);
        if (isIrdPower) {
            // Update RSSI request to pending false
            AppLogger.debug(TAG, "RSSI : getTSTStatus : Update RSSI request pending to false");

            rssiSettings.setRssiRequestPending(false);

            // Update RSSI last result date to the current date
            AppLogger.debug(TAG, "RSSI : getTSTStatus : Update RSSI result date");

            rssiSettings.setLastTimeRssiResult(System.currentTimeMillis());

            // Update RSSI last result to the one received
            AppLogger.debug(TAG, "RSSI : getTSTStatus : Update last RSSI result");

            rssiSettings.setLastRssiResult(rssiResult);

            // Update RSSI last strength result, unless the network is available with a strength of 0
            AppLogger.debug(TAG, "RSSI : getTSTStatus : Update last RSSI strength result");

            byte rssiBars = status.getIrdRssi();
            if (!rssiResult || rssiBars != 0) {
                rssiSettings.setLastRssiStrengthResult(rssiBars);
            }
        }

        //endregion

        // 2 - Compute the RSSI state (Acquisition in progress / no more signal / basic signal ...)
        //region 2 - Compute the RSSI state (Acquisition in progress / no more signal / basic signal ...)
        boolean lastRssiResult = rssiSettings.isLastRssiResultOrDefault(rssiResult);
        AppLogger.verbose(TAG, "RSSI : Last RSSI result : " + lastRssiResult);

        // current time
        Date now = new Date();
        long currentTime = now.getTime();

        // last time the RSSI result has been refreshed
        long lastTimeRssiResult = rssiSettings.getLastTimeRssiResultOrDefault(System.currentTimeMillis());
        AppLogger.verbose(TAG, "RSSI : Last time RSSI result : " + lastTimeRssiResult);

        // last time the RSSI request has been done
        long lastTimeRssiRequest = rssiSettings.getLastTimeRssiRequestOrDefault(0);
        AppLogger.verbose(TAG, "RSSI : Last time RSSI request : " + lastTimeRssiRequest);

        //elapsed time in milliseconds
        long elapsedTimeSinceLastRes = currentTime - lastTimeRssiResult;
        AppLogger.verbose(TAG, "RSSI : Elapsed time since last rssi result : " + elapsedTimeSinceLastRes);

        //elapsed time in milliseconds
        long elapsedTimeSinceLastReq = currentTime - lastTimeRssiRequest;
        AppLogger.verbose(TAG, "RSSI : Elapsed time since last rssi request : " + elapsedTimeSinceLastReq);

        // The settings are in minutes. For example, 5 minutes gives 5 * 60 * 1000 = 300000 ms.
        long delayWhileAcquisition = rssiSettings.getMinimumDelayRssiAcquisitionInProgress() * 60L * 1000L; //milliseconds
        AppLogger.verbose(TAG, "RSSI : Delay while RSSI is set to AIP : " + delayWhileAcquisition);

        long delayBeforeUnknown = rssiSettings.getMinimumDelayRssiUnknown() * 60L * 1000L; //milliseconds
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
    private boolean sendTransferPacket(long cmId, @NonNull NetworkType networkType) {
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

                                        vms = thoriumService.getVms(BeaconPreferences.getBeaconType(this), false);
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
                                // Packet 0 reads up to ERS_FIRST_PACKET_SIZE (1963) bytes from the start, and
                                // packet n starts right after them and n - 1 full packets, at 1963 + (n - 1) * 1994.
                                if (packetsReceived == 0) {
                                    raf.seek(0);
                                } else {
                                    raf.seek(ERS_FIRST_PACKET_SIZE + (packetsReceived - 1) * ERS_PACKET_SIZE);
                                }

                                if (packetsReceived == 0) {
                                    buffer = new byte[ERS_FIRST_PACKET_SIZE];
                                } else {
                                    buffer = new byte[ERS_PACKET_SIZE];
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
                            outgoingBinaryMsg.setBodyBytes(outgoingMsg.getBytes());
                            thoriumService.initChannels();
                            thoriumService.send(outgoingBinaryMsg);

                            // Debug hex dump of the payload, e.g. bytes 0x0A 0xFF log as "0a ff ".
                            StringBuilder outputNums = new StringBuilder();
                            for (byte b : outgoingMsg.getBytes()) {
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
    private boolean sendArgosSyncRequest(long cmId, NetworkType networkType) {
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
                        // On any non-Iridium network the request goes over TCP.
                        sendArgosTcpRequest(record);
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

    private boolean sendReport(@NonNull NetworkType networkType) {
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
        outgoingBinaryMsg.setBodyBytes(freeFormMsg.getBytes());
        try {
            thoriumService.initChannels();
            thoriumService.send(outgoingBinaryMsg);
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

    /**
     * 30 minutes
     *
     * 30 minutes in milliseconds
     */
    private static final long REFRESH_INTERVAL_MS = 30 * 60 * 1000;  //30 minutes
    private int downloadProgress = 0;

    @VisibleForTesting
    public static androidx.test.espresso.IdlingResource getCallback()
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
                        if (clientType128Messenger != null) {
                            messenger = clientType128Messenger;
                        } else if (fallbackMessenger != null) {
                            messenger = fallbackMessenger;
                        } else {
                            messenger = null;
                        }
                        if (messageType == 2) {
                            handleAlertDelete(messenger, message);
                        }
                        if (requestId == -1L) {
                            AppLogger.error(TAG, "Error inserting send Alert request into cm_db REQUEST_TABLE.");
                        } else {
                            CmdbUtils.addTypeFlag(this, requestId, 18);
                            AlertDb.setCmIdByType(this, messageType, message.getData().getLong("key_client_id"),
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

    private void enqueueMessage(String text)
    {
        notificationHelper.showFormProcessedNotification(text, (int) cmId, downloadProgress);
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

                            if (thoriumService.isAvailable()) {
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
        return rssi == 0 ? rssiSettings.getLastRssiStrengthResultOrDefault(1) : rssi;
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
        if (thoriumService.isAvailable())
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
            binaryMessage.setBodyBytes(responseMessage.getBytes());
            try
            {
                thoriumService.initChannels();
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
                    newMail.setFooter(emailTo);

                cursorIndex = cursor.getColumnIndex("CC");
                String emailCc = cursor.getString(cursorIndex);
                if (emailCc != null && emailCc.trim().length() > 0)
                    newMail.setSubject(emailCc);

                cursorIndex = cursor.getColumnIndex("BODY");
                String body = cursor.getString(cursorIndex);
                if (body != null && body.trim().length() > 0)
                    newMail.setBody(body);

                cursorIndex = cursor.getColumnIndex("SUBJECT");
                String subject = cursor.getString(cursorIndex);
                if (subject != null && subject.trim().length() > 0)
                    newMail.setRecipient(subject);

                cursorIndex = cursor.getColumnIndex("EMAIL_FROM");
                String emailFrom = cursor.getString(cursorIndex);

                if (emailFrom == null || emailFrom.trim().length() == 0)
                {
                    if ("support@company.example".equals(emailTo)) {
                        emailFrom = DialogUtils.getDefaultEmailBody(CMService.this);
                    } else {
                        emailFrom = DialogUtils.getEmailBody(CMService.this);
                    }
                }
                //Update times:
                Vms vms = null;
                try {
                    if (thoriumService.isAvailable()) {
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
                    newMail.setHeader(emailFrom);
                    thoriumService.initChannels();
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
            binaryMessage.setBodyBytes(freeFormMessage.getBytes());
            AppLogger.debug(TAG, "Delete sending message");
            thoriumService.initChannels();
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
            if (thoriumService instanceof LeoTstThoriumService) {
                requestBeaconTypeManagement(ModemType.TRITON);
            } else {
                requestBeaconTypeManagement(ModemType.LEO);
            }
        }
        sendConnectionUpdate(fallbackMessenger, 6, -1, -1);
        final boolean thoriumServiceStatus = thoriumService.isAvailable();
        AppLogger.debug(TAG, "mSatelliteService.getThoriumStatus() " + thoriumServiceStatus);
        if (thoriumServiceStatus && !(thoriumService.getBluetoothAddress().equals(btDevice.getAddress())))
        {
            thoriumId = -1;
            thoriumService.disconnect();
        }

        if (!(thoriumService.isConnected(false))) {
            thoriumService.setBluetoothAddress(btDevice.getAddress());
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
                if (thoriumService instanceof LeoTstThoriumService && thoriumId == -213) {
                    sendConnectionUpdate(fallbackMessenger, 9, -1, 1);
                    return;
                }

                updateRegionFromVmsYear();

                //- Note which devices we've tried
                final SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, AppConstants.MULTI_PROCESS_MODE);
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

	/**
	 * Sends a weather request over the internet or to Thorium.
	 * 
	 * @param registration
	 *            The weather request id.
	 * @return <code>true</code> if the request was processed successfully.
	 */
	private boolean sendWeatherRequest(final long registration, @NonNull NetworkType type) {

		if (type == NetworkType.INTERNET) {
			AppLogger.debug(TAG, "Send weather request through TCP/IP");
			if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
				AppLogger.debug(TAG, "sendWeatherRequestoInternet");

				int status;
				// The internet path reads currentRefId, not the registration argument.
				if (sendWeatherRequestToInternet(currentRefId)) {
					CmdbUtils.markCompletedLogged(this, cmId);

					status = 1;
				} else {
					CmdbUtils.markFailedWithMessage(this, cmId, "Unable to send request to internet.");
					status = 2;
				}
				// The weather request is deleted whether sending worked or not; status 1 means
				// sent and 2 means failed.
				CmdbUtils.deleteWeatherRequest(this, currentRefId);
				if (clientType4Messenger != null) {
					Bundle b = new Bundle();
					b.putInt("key_request_status", status);
					b.putLong("key_cm_id", cmId);
					b.putLong("key_client_id", clientId);
					Message msg = Message.obtain(null, 2);
					msg.setData(b);
					try {
						clientType4Messenger.send(msg);
					} catch (RemoteException e) {
						AppLogger.errorWithStackTrace(TAG, "Error sending response to weather request: ", e);
					}
				}

				// Only a successful send returns true. If no network is available, the database is
				// left untouched and false is returned.
				if (status == 1) {
					return true;
				}
			}

		} else {
			AppLogger.debug(TAG, "Send weather request to thorium");
			final Cursor c = CmdbUtils.getWeatherRequest(this, registration);
			if (c != null) {
				// A registration is accepted only when exactly one row matches; zero or several
				// rows log and return false.
				if (c.moveToFirst() && c.getCount() == 1) {
					final long requestId = c.getLong(c.getColumnIndex("REQUEST_ID"));
					final int requestType = c.getInt(c.getColumnIndex("REQUEST_TYPE"));
					final String areaOrZone = c.getString(c.getColumnIndex("AREA_OR_ZONE"));
					final double lat = c.getDouble(c.getColumnIndex("LAT"));
					final double lon = c.getDouble(c.getColumnIndex("LON"));

					AppLogger.debug(TAG, "Sending weather request: " + requestId + " " + lat + " " + lon);
					FreeFormMessage region = new LocationMessage(thoriumId, requestId, requestType, areaOrZone, lat, lon);
					AppLogger.debug(TAG, "Message: " + region.toString());

					BinaryMessage message = new BinaryMessage(BeaconPreferences.getBeaconType(this), type);
					message.setBodyBytes(region.getBytes());
					try {
						thoriumService.connect();
						boolean sent = thoriumService.send(message);
						if (sent) {
							// The cursor is closed here because the early return skips the close
							// below.
							c.close();
							return true;
						}
					} catch (ThoriumException e) {
						AppLogger.debug(TAG, "Error sending message: " + e);
					}
				} else {
					AppLogger.debug(TAG, "Can't find registration " + registration + " Count = " + String.valueOf(c.getCount()));
				}
				c.close();
			} else {
				AppLogger.debug(TAG, "Can't find registration " + registration + " Cursor is null");
			}
		}
		return false;
	}

	/**
	 * Fetches the current location from Thorium and sends it to the
	 * requesting client.
	 */
	private void handleLocationRequest(Message m) {
		AppLogger.info(TAG, "getTSTLocation");
		if (m.replyTo != null) {
			if (thoriumService.isConnected()) {
				try {
					updateRegionFromVmsYear();
					vms = thoriumService.getVms(BeaconPreferences.getBeaconType(this), true);
					if (DialogUtils.isIxModel()) {
						// Only Ix models keep the requester in pendingClients.
						pendingClients.add(m.replyTo);
					}
					// lastLocationTime only moves forward when a fix carries a date, so an undated
					// fix never clears an earlier one.
					if (vms != null && vms.getDate() != null) {
						lastLocationTime = vms.getDate();
					}
				} catch (ThoriumException e) {
					// For some reason we couldn't fetch the fix. Send
					// back our last known fix.
					AppLogger.debug(TAG, "Exception getting location from Thorium: " + e);
				}
			}

			// The previous fix is still held in vms when the fetch fails or is skipped, so the
			// client gets the last known fix; it gets null only until some fetch has returned a
			// dated fix.
			sendLocation(m.replyTo, lastLocationTime != null ? vms : null);

		} else {
			AppLogger.debug(TAG, "No replyTo for location request");
		}
	}

	/**
	 * Sends an acknowledgement for the current transfer.
	 */
	private void sendAck(@NonNull NetworkType type) {
		// The transfer ref is cut to 16 bits for the ACK, so refs above 32767 wrap; for example
		// 70000 is sent as 4464, while -1 stays -1.
		FreeFormMessage ack = new ChannelStatusMessage(thoriumId, (short) currentRefId);

		BinaryMessage message = new BinaryMessage(BeaconPreferences.getBeaconType(this), type);
		message.setBodyBytes(ack.getBytes());
		try {
			AppLogger.debug(TAG, "Sending ACK for transfer " + currentRefId);
			thoriumService.send(message);

		} catch (ThoriumException e) {
			AppLogger.errorWithStackTrace(TAG, "Exception sending ACK: ", e);
		}
	}

	/**
	 * Sends the zone list file of the given request.
	 * 
	 * @param registration
	 *            The zone list request id.
	 * @return <code>true</code> if the transmission attempt was successful.
	 */
	private boolean sendZoneList(final long registration, NetworkType type) {
		AppLogger.debug(TAG, "sendZone List to thorium");
		final Cursor c = CmdbUtils.getZoneList(this, registration);

		if (c != null && c.moveToFirst() && c.getCount() == 1) {
			String zoneFilePath = c.getString(c.getColumnIndex("ZONE_FILE_PATH"));
			String thoriumId = c.getString(c.getColumnIndex("THORIUM_ID"));
			AppLogger.debug(TAG, "sendZone Thorium ID " + thoriumId);
			AppLogger.debug(TAG, "sendZone ZoneFilePath " + zoneFilePath);

			c.close();
			// An empty path is treated as missing, so the request is not sent and false is
			// returned.
			if (zoneFilePath != null) {
				if (zoneFilePath.length() == 0)
					zoneFilePath = null;
			}

			if (null != zoneFilePath) {
				boolean status = handleMaskZone(zoneFilePath, thoriumId, registration, type);
				AppLogger.debug(TAG, "sendZone ZoneFilePath ret " + status);
				return status;
			} else {
				return false;
			}

		}
		return false;
	}

	/**
	 * Sends the Thorium operating status to the given {@link Messenger}.
	 */
	private void sendTstStatus(Messenger messenger) {
		AppLogger.info(TAG, "RSSI : getTSTStatus");
		if (messenger != null) {
			// The reply is what 3 with arg2 = thoriumId. arg1 starts at 1 and becomes the RSSI
			// state on Ix models or 0 when a session is open; it is sent even after an exception.
			Message msg = Message.obtain(null, 3, 1, thoriumId);
			try {
				if (DialogUtils.isIxModel()) {
					IrdSvcOperatingStatus iotXStatus = thoriumService.isConnected() ? thoriumService.getOperatingStatus() : null;
					if (iotXStatus != null) {
						msg.arg1 = computeRssiState(iotXStatus);
						int status = resolveStatus(iotXStatus, msg.arg1);
						Bundle bundle = new Bundle();
						bundle.putInt("RSSI_THORIUM_X", status);
						msg.setData(bundle);

						AppLogger.info(TAG, "RSSI : Final Iridium status : " + msg.arg1);
					}
				} else {
					if (thoriumService.isConnected()) {
						msg.arg1 = 0;
						msg.obj = thoriumService.getBluetoothDevice();
					} else {
						AppLogger.debug(TAG, "Cannot open session");
					}
				}

			} catch (ThoriumException e) {
				AppLogger.errorWithStackTrace(TAG, "Error getting operating status", e);
			}
			try {
				messenger.send(msg);
			} catch (final RemoteException e) {
				// ignored
			}

		}
	}

	/**
	 * Sends a zone masking file to Thorium.
	 * 
	 * @param filePath
	 *            The file path.
	 * @param thoriumIdRead
	 *            The thorium id.
	 * @param id
	 *            The request id.
	 * @return <code>true</code> if the transmission attempt was successful.
	 */
	private boolean sendZoneFile(final String filePath, final String thoriumIdRead, final long id, NetworkType type) {
		AppLogger.debug(TAG, "SendZone sending file to thorium: " + filePath + " tid" + thoriumIdRead);
		// The current cmId is copied here so the request marked as sent is the one active when the
		// transfer started.
		long cmId = (this.cmId);
		String tThuriumid;
		ZipEntry entry;
		File outputZipFile;
		File newTxtFile = new File(filePath);
		// An empty thorium id is replaced by a fixed entry name, because the zip entry name
		// carries the thorium id.
		if (thoriumIdRead.equals(""))
			tThuriumid = "12345";
		else
			tThuriumid = thoriumIdRead;

		try {
			ZipOutputStream zout;
			outputZipFile = File.createTempFile("tid", ".zonelist");
			zout = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(outputZipFile)));
			zout.setMethod(ZipOutputStream.DEFLATED);
			entry = new ZipEntry(tThuriumid);

			entry.setTime(System.currentTimeMillis());
			// The size given is the uncompressed length of the text file; the entry is written
			// with DEFLATED.
			entry.setSize(newTxtFile.length());
			zout.putNextEntry(entry);

			byte[] data = new byte[(int) newTxtFile.length()];
			BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(newTxtFile));
			inputStream.read(data);
			inputStream.close();

			zout.write(data);
			zout.closeEntry();
			zout.finish();
			zout.close();

			Log.d(TAG, "Zip size:" + outputZipFile.length());
			Log.d(TAG, "Zip size:" + outputZipFile.getAbsolutePath());
			Log.d(TAG, "Zip size:" + tThuriumid);
			// -1 from startTransfer means the transfer did not start; only then is the zone list
			// kept for another attempt.
			long transfer = startTransfer((short) -1, outputZipFile.getAbsolutePath(), tThuriumid, false, type);
			if (transfer != -1) {
				Log.d(TAG, "startFileSend " + transfer);

				// marks that the request has been sent to Thorium and what the
				// transfer ref should be.
				CmdbUtils.markSentWithRef(this, cmId, transfer);
				CmdbUtils.deleteZoneList(this, id);
				return true;
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Broadcasts the processed output.
	 * 
	 * @param output
	 *            The processed output.
	 */
	private void broadcastProcessing(String output) {
		String tag = EspressoUtils.getTag(this);
		AppLogger.debug(tag, "broadcastProcessing: " + output);
		Intent intent = new Intent("espresso.broadcast.action.CM_PROCESSED_OUTPUT");
		intent.putExtra("espresso.extras.EXTRA_PROCESSED_OUTPUT", output);
		sendBroadcast(intent);
	}

	private void dismissDialog() {
		if (alertDialog != null && alertDialog.isShowing())
			alertDialog.dismiss();
		// The fields are reset even when the dialog was not showing, so a new alert can be shown.
		alertDialog = null;
		alertShown = false;
	}

	private void sendFormTemplates(@NonNull File form) {
		AppLogger.debug(TAG, "sendform process templates internet");
		for (String attach : currentForm.getInternetValues()) {
			// This drops the last 24 characters of the form file name to get the base name, so the
			// name must be at least 24 characters long or substring throws. For example "trip_"
			// followed by a 24-character suffix gives "trip_".
			String name = form.getName().substring(0, form.getName().length() - 24);
			File param = new File(form.getParent(), attach);
			File renamed = new File(form.getParent(), name + "_ATTACH_" + attach);
			// An attachment becomes a CM file request only if it exists and the rename succeeds;
			// any other attachment is skipped without notice.
			if (param.exists() && param.renameTo(renamed)) {

				CmFile cmFile = new CmFile(renamed, 17);
				// convert to CM file
				long id = CmdbUtils.addFileFromMessage(this, cmFile);
				long ref = -1;
				int type = 17;
				CmdbUtils.addRequest(this, ref, type, id);
			}
		}
	}

	/**
	 * Stores the ARGOS locations of a transmitters sync response and updates
	 * the matching sync record.
	 */
	private void syncArgosLocations(@NonNull String json) {

		ArgosSyncRecord record = ArgosProviderDao.getLatestSyncLog(this);

		try {
			ArgosResponseParser parser = new ArgosResponseParser(getApplicationContext(), json);

			for (ArgosLocation loc : parser.getLocations()) {
				// Locations are matched on source id and timestamp, so a repeated response reuses
				// the stored row instead of adding a duplicate.
				ArgosLocation exists = ArgosProviderDao.getLocationAt(this, loc.getSourceId(), loc.getTimestamp().getTime());
				if (exists == null) {
					exists = ArgosProviderDao.insertLocation(this, loc);
					if (exists == null) {
						throw new ArgosSyncException(getString(R.string.argos_sync_error_message_error_inserting_argos_location));
					}
				}

				if (record != null) { // join it
					TimeSpan span = new TimeSpan(record.getId(), exists.getId());
					span = ArgosProviderDao.saveSyncLocation(this, span);
					if (span == null) {
						throw new ArgosSyncException(getString(R.string.argos_sync_error_message_error_inserting_argos_sync_transmitter_location));
					}
				}

			}

			if (record != null) {
				record.setEndDate(new Date());
				record.setElapsedMs(json.length());
				record.setTransmitterCounts(parser.getSummary());
				record.setStatus(1);
				AppLogger.info(TAG, "Argos sync transmitters request completed with success");
				ArgosProviderDao.saveSyncLog(this, record);
			} else {
				AppLogger.warning(TAG, "Could not find corresponding ARGOS synchronize transmitters request");
			}

		} catch (ArgosSyncException e) {

			if (record != null) {
				record.setEndDate(new Date());
				record.setStatus(2);
				record.setMessage(e.getDetails());
				ArgosProviderDao.saveSyncLog(this, record);
			}

		}

		// The ARGOS locations are sent whether the sync succeeded or failed, as long as a sync
		// record exists.
		if (record != null) {
			sendArgosLocations(record);
		}
	}

	private boolean isSerFile(String filepath) {
		if (filepath == null || filepath.length() == 0)
			return false;
		// Any path containing either marker anywhere counts, not only as an extension.
		return filepath.contains(".SER.") || filepath.contains("_NMFS.11");
	}

	private void refreshWeatherData(int freq) {

		// Zero or a negative frequency never shows the weather notification.
		if (freq > 0 && FormSetting.WEATHER.isEnabled()) {
			notificationHelper.showWeatherNotification(freq);
		}

	}

	private boolean isNedFile(String filepath) {
		if (filepath == null || filepath.length() == 0)
			return false;
		return filepath.contains("NED.");
	}

	/**
	 * -1 is the "no request" value for all four fields and must match their initial values.
	 */
	private void clearCurrentRequest() {
		Log.d(TAG, "CLEAR current request");
		cmId = -1;
		clientId = -1;
		currentRefId = -1;
		currentRequestType = -1;
	}

	/**
	 * Sends a form over the internet.
	 * 
	 * @param filepath
	 *            The path of the form file.
	 * @param thoriumid
	 *            The thorium id.
	 * @param registrationId
	 *            The registration id.
	 * @return <code>true</code> if the form was sent.
	 */
	private boolean sendForm(String filepath, String thoriumid, long registrationId, String mApplicationPath) {
		try {
			File file = new File(filepath);
			BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file));
			byte[] data = new byte[(int) file.length()];
			inputStream.read(data);
			inputStream.close();
			String jsonString = new String(data);

			String transferIdValue = getTransferIdString();

			int transferId = 0;
			// A missing, empty or non-numeric id (including a minus sign) sends transfer id 0.
			if (StringUtils.isNumeric(transferIdValue)) {
				transferId = Integer.valueOf(transferIdValue);
			}
			// On failure nothing is marked and currentForm is kept, so the same form can be sent
			// again.
			if (ThoriumClient.sendForm(String.valueOf(registrationId), transferId, email, thoriumid, jsonString)) {
				CmdbUtils.markCompletedLogged(this, cmId);
				// all well, now do submission rules
				Rules.executeSubmissionRules(mApplicationPath, getApplicationContext());
				if (formReplyTo != null) {
					Bundle b = new Bundle();
					b.putInt("key_request_status", 1);
					b.putLong("key_cm_id", cmId);
					b.putLong("key_client_id", clientId);
					Message msg = Message.obtain(null, 2);
					msg.setData(b);
					try {
						formReplyTo.send(msg);
					} catch (RemoteException e) {
						AppLogger.errorWithStackTrace(TAG, "Error sending response to send forml: ", e);
					}
				}
				currentForm = null;

				// The form is fully handled here, so the current request goes back to the idle -1
				// values.
				clearCurrentRequest();

				return true;

			}

		} catch (IOException | JSONException e) {
			e.printStackTrace();
		}
		return false;

	}

	private int getSavedTid() {
		String thoriumId = adminSettings.getThoriumId("-1");

		// The default "-1" is not numeric to isNumeric, so an unset id still returns -1 through
		// the fallback.
		if (StringUtils.isNumeric(thoriumId)) {
			return Integer.valueOf(thoriumId);
		}
		return -1;

	}

	/**
	 * Sends a device registration to thorium.
	 * 
	 * @param registration
	 *            The device registration id.
	 * @return <code>true</code> if the request was processed successfully.
	 */
	private boolean sendRegistration(final long registration, @NonNull NetworkType type) {
		AppLogger.debug(TAG, "Send registration to thorium");
		final Cursor c = CmdbUtils.getEntry(this, registration);
		if (c != null) {
			if (c.moveToFirst() && c.getCount() == 1) {
				int tid = c.getInt(c.getColumnIndex("TID"));
				// A stored TID of -1 means none was recorded, so the service's own thorium id is
				// used.
				if (tid == -1) {
					tid = thoriumId;
				}
				String deviceId = c.getString(c.getColumnIndex("DEV_ID"));
				String userName = c.getString(c.getColumnIndex("NAME"));
				String agency = c.getString(c.getColumnIndex("ADDRESS"));
				String email = c.getString(c.getColumnIndex("EMAIL"));
				String appName = c.getString(c.getColumnIndex("APP_NAME"));
				// Empty or null text fields are sent as "-" so every slot of the device info
				// message holds a value.
				if (TextUtils.isEmpty(appName)) {
					appName = "-";
				}
				String appVersion = c.getString(c.getColumnIndex("APP_VERSION"));
				if (TextUtils.isEmpty(appVersion)) {
					appVersion = "-";
				}
				String androidVersion = c.getString(c.getColumnIndex("ANDROID_VERSION"));
				if (TextUtils.isEmpty(androidVersion)) {
					androidVersion = "-";
				}

				String formsVersion = c.getString(c.getColumnIndex("FORM_PACKAGE_VERSION"));
				if (TextUtils.isEmpty(formsVersion)) {
					formsVersion = "-";
				}

				int registrationtype = c.getInt(c.getColumnIndex("REGISTRATION_TYPE"));

				AppLogger.debug(TAG, "registration values " + tid + ", " + deviceId + ", " + userName + ", " + agency + ", " + email + ", " + appName + ", " + appVersion + ", " + formsVersion + ", " + androidVersion);
				FreeFormMessage registrationMessage = new DeviceInfoMessage(tid, deviceId, userName, agency, email, appName, appVersion, androidVersion, formsVersion, registrationtype);

				BinaryMessage message = new BinaryMessage(BeaconPreferences.getBeaconType(this), type);
				message.setBodyBytes(registrationMessage.getBytes());
				try {
					// openSession runs before every send; a ThoriumException from either call is
					// only logged and gives false.
					thoriumService.connect();
					boolean sent = thoriumService.send(message);
					if (sent) {
						c.close();
						return true;
					}
				} catch (ThoriumException e) {
					AppLogger.debug(TAG, "Error sending message: " + e);
				}
			} else {
				AppLogger.debug(TAG, "Can't find registration " + registration + " Count = " + String.valueOf(c.getCount()));
			}
			c.close();
		} else {
			AppLogger.debug(TAG, "Can't find registration " + registration + " Cursor is null");
		}
		return false;
	}

	/**
	 * Sends a connection update to the given {@link Messenger} and to the
	 * fallback messenger.
	 * 
	 * @param client
	 *            The client to inform.
	 * @param what
	 *            The connection update, sent as arg1.
	 * @param arg1
	 *            Sent as arg2.
	 * @param extra
	 *            An optional {@link Integer} added to the message data.
	 */
	void sendConnectionUpdate(final Messenger client, final int what, final int arg1, final Object extra) {
		AppLogger.debug(TAG, "sendConnectionUpdateToClient: " + what);

		// The update goes in arg1 and the caller's arg1 goes in arg2, as the parameter docs say.
		Message msg = Message.obtain(null, 1, what, arg1);
		if (extra instanceof Integer) {
			Bundle b = new Bundle();
			b.putInt("key_connection_update", (Integer) extra);
			msg.setData(b);
		}
		try {
			if (client != null) {
				client.send(msg);
			}

			// The fallback messenger gets its own copy, because a Message cannot be sent twice. It
			// is skipped when it is the client itself, and also when sending to the client throws.
			if (fallbackMessenger != null && !fallbackMessenger.equals(client)) {
				fallbackMessenger.send(Message.obtain(msg));
			}

		} catch (final RemoteException e) {
			AppLogger.errorWithStackTrace(TAG, "Cannot send message to client", e);
		}
	}

	void sendConnectionState(Messenger client, int state, boolean connecting) {
		retryThoriumConnection(thoriumService.getBluetoothDevice(), client, state, connecting);
	}

    private FormProcessor mCurrentFormProcessor;
    // Thorium id sent along with a weather request over the internet:
    // the own id if known, otherwise the one from the admin settings
    private int fallbackThoriumId = 0;

    /**
     * Sends one form by one of three routes. A form with neither stored output nor a processing
     * file is sent as raw xml. A form with stored output is resent as it is. Any other form is run
     * through the FormProcessor. Returns true only when the form was sent, or completed locally.
     */
    private boolean sendForm(long id, @NonNull NetworkType transportType) {
        AppLogger.debug(TAG, "Sendform to thorium");
        Cursor cursor = CmdbUtils.getForm(this, id);
        try {
            if (cursor != null) {
                // Form found, process it
                String formFilePath = null;
                String processingFilePath = null;
                String processedData = null;

                String submissionEmail = null;
                String emailSubject = null;
                String ffName = null;

                // Exactly one row is required; zero rows or several rows are treated as a missing
                // form.
                if (cursor.moveToFirst() && cursor.getCount() == 1) {
                    formFilePath = cursor.getString(cursor
                            .getColumnIndex("FORM_FILE"));
                    processingFilePath = cursor.getString(cursor
                            .getColumnIndex("FORM_PROCESSING_FILE"));
                    processedData = cursor.getString(cursor
                            .getColumnIndex("FORM_PROCESSED_FILE"));

                    submissionEmail = cursor.getString(cursor
                            .getColumnIndex("FORM_SUBMISSION_EMAIL"));
                    emailSubject = cursor.getString(cursor
                            .getColumnIndex("FORM_EMAIL_SUBJECT"));
                    ffName = cursor.getString(cursor
                            .getColumnIndex("FORM_FF_NAME"));
                } else {
                    AppLogger.debug(TAG, "Can't find form " + id
                            + "  Count = " + String.valueOf(cursor.getCount()));
                    cursor.close();
                    CmdbUtils.markFailedWithMessage(this, cmId, "Form not found!");

                    // Inform the client of the failure
                    if (formReplyTo != null) {
                        Bundle response = new Bundle();
                        // Status 2 with message what 2 tells the client the request failed; the
                        // success replies use status 1.
                        response.putInt("key_request_status", 2);
                        response.putLong("key_cm_id", cmId);
                        response.putLong("key_client_id", clientId);
                        Message msg = Message.obtain(null, 2);
                        msg.setData(response);

                        try {
                            formReplyTo.send(msg);
                        } catch (RemoteException e) {
                            AppLogger.errorWithStackTrace(TAG, "Error sending response to send forml: ", e);
                        }
                    } else {
                        AppLogger.debug(TAG, "Null replyTo in send form request.");
                    }

                    return false;
                }
                // An empty processing path counts as none, so the form is sent as a raw file.
                if (null != processingFilePath) {
                    if (processingFilePath.length() == 0) {
                        processingFilePath = null;
                    }
                }
                AppLogger.debug(TAG, "sendForm submissionEmail " + submissionEmail);
                AppLogger.debug(TAG, "sendForm emailSubject " + emailSubject);
                AppLogger.debug(TAG, "sendForm processingFilePath " + processingFilePath);
                AppLogger.debug(TAG, "sendForm formFilePath " + formFilePath);
                // The cursor is closed once the values are read. The finally block closes it again
                // on every return path.
                cursor.close();
                if (null == processedData) {
                    if (processingFilePath != null) {
                        // Process file and send it
                        AppLogger.debugWithFlag(TAG, "SendForm processingFilePath != null 2nd else", true);
                        // Each form is processed with a processor built from its own template.
                        try {
                            mCurrentFormProcessor = new FormProcessor(this, new File(processingFilePath));
                        } catch (FormProcessingException e) {
                            AppLogger.errorWithStackTrace(TAG, "SendForm Problem with form processing: ", e);
                            handleFormFailure(id, "Error processing form");
                            mCurrentFormProcessor = null;
                            // A detail of "notify", ignoring case and surrounding spaces,
                            // queues a message instead of reporting. Otherwise the error is
                            // reported unless developer mode is on and sending of form errors
                            // is off.
                            if (e.getDetail() != null && e.getDetail().toLowerCase().trim().equals("notify")) {
                                enqueueMessage("Error processing form: " + e);
                            } else if (!formSettings.isDeveloperModeEnabled() || formSettings.isSendingOfFormErrors())
                                reportFormProcessingError(processingFilePath, e);
                            return false;
                        }
                    } else {
                        // Send raw file
                        AppLogger.debug(TAG, "Sending raw form file to thorium: " + formFilePath);
                        boolean result;
                        try {
                            // We'll send the .xml file
                            String fileName = buildFileName(formFilePath, null, "xml");
                            result = sendByTransport(formFilePath, fileName, id, processingFilePath, false, transportType);
                        } catch (Exception e) {
                            AppLogger.errorWithStackTrace(TAG, "Error creating zip for form transmission: ", e);
                            return false;
                        }
                        return result;
                    }
                } else {
                    // Form was already processed, send the stored result
                    if (!processedData.startsWith(File.separator)) {
                        if (submissionEmail.equals("BINARY_TRUE")) {
                            AppLogger.debug(TAG, "sendForm processedData!= null case and binary true");
                            return sendBinaryForm(processedData, id, processingFilePath, transportType);
                        }
                        return sendStoredEmailForm(processedData, id, submissionEmail, emailSubject, transportType);
                    }
                    AppLogger.debug(TAG, "sendForm processedData!= null case");
                    // Unless the form path contains "Vanuatu", the stored file is sent by
                    // transport. The flag passed is whether the path contains "Liberia".
                    if (TextUtils.isEmpty(formFilePath) || !formFilePath.contains("Vanuatu")) {
                        String fileName = buildFileName(formFilePath, ffName, "txt");
                        return sendByTransport(processedData, fileName, id, processingFilePath,
                                formFilePath.contains("Liberia"), transportType);
                    }
                    // The whole stored file is read into memory and sent as raw bytes.
                    try {
                        FileInputStream in = new FileInputStream(processedData);
                        byte[] data = IOUtils.toByteArray(in);
                        in.close();
                        return sendBytes(data, transportType);
                    } catch (IOException e) {
                        AppLogger.errorWithStackTrace(TAG, e.getMessage(), e);
                        return false;
                    }
                }

                // Reached only when processedData is null and a processing file exists. Every
                // other route has already returned.
                ModemType beaconType = BeaconPreferences.getBeaconType(this);
                AppLogger.info(TAG, "beacon is  " + beaconType);

                // Get thorium coordinates
                try {
                    Vms newVms = null;
                    // A fix with a null date is ignored, so vms and lastLocationTime keep their
                    // previous values. A ThoriumException is logged and processing continues
                    // without coordinates.
                    if (thoriumService.isAvailable()) {
                        updateRegionFromVmsYear();
                        newVms = thoriumService.getVms(BeaconPreferences.getBeaconType(this), false);
                    }

                    // Set co-ordinates
                    if (newVms != null && newVms.getDate() != null) {
                        vms = newVms;
                        lastLocationTime = vms.getDate();
                        mCurrentFormProcessor.setCoordinates(Double.parseDouble(vms.getLatitude()), Double.parseDouble(vms.getLongitude()), vms.getDate());
                    }
                } catch (ThoriumException e) {
                    AppLogger.errorWithStackTrace(TAG, e.getMessage(), e);
                }
                if (mCurrentFormProcessor.isLocationNeeded()) {
                    AppLogger.debug(TAG, "SendForm mCurrentFormProcessor.isLocationRequired");
                }

                if (mCurrentFormProcessor.isTidNeeded()) {
                    AppLogger.debug(TAG, "SendForm mCurrentFormProcessor.isThoriumIdRequired");
                    // Try to get thorium id
                    try {
                        // If this throws, thoriumId keeps its value from an earlier call. Example:
                        // with thoriumId 0 and an admin setting of "4521", the tid becomes 4521.
                        thoriumId = thoriumService.getThoriumId();
                    } catch (ThoriumException e) {
                        AppLogger.errorWithStackTrace(TAG, "Error getting thorium id during form processing: ", e);
                    }
                    fallbackThoriumId = Integer.valueOf(adminSettings.getThoriumId("0"));
                    if (thoriumId > 0) {
                        mCurrentFormProcessor.setTid(thoriumId);
                    } else {
                        mCurrentFormProcessor.setTid(fallbackThoriumId);
                    }
                }

                // Check if form needs to be sent using thorium
                if (mCurrentFormProcessor.isTidNeeded()
                        || mCurrentFormProcessor.isDateNeeded()
                        || mCurrentFormProcessor.isLocationNeeded()) {
                    AppLogger.debug(TAG, "Marking request as needs thorium");
                    CmdbUtils.addTypeFlag(this, cmId, currentRequestType);
                    mCurrentFormProcessor = null;
                    AppLogger.debug(TAG, "SendForm mCurrentFormProcessor.isThoriumIdRequired() "
                            + "|| mCurrentFormProcessor.isThoriumDataRequired() "
                            + "|| mCurrentFormProcessor.isLocationRequired()");
                    return false;
                }

                try {
                    AppLogger.debug(TAG, "sendform process the form");
                    String encodedOutput = mCurrentFormProcessor.processTemplateArchive(new File(formFilePath));
                    // The flag is 1 when encoded output exists and 0 when it is null.
                    int encoded = encodedOutput == null ? 0 : 1;
                    SubmissionDao.updateFormOutput(getApplicationContext(), cmId, clientId, encodedOutput, encoded);
                    File formFile = new File(formFilePath);
                    submissionEmail = mCurrentFormProcessor.processEmail(formFile);
                    emailSubject = mCurrentFormProcessor.processSubject(formFile);
                    int binaryMode = mCurrentFormProcessor.getBinaryMode();
                    AppLogger.debug(TAG, "SendformtoThorium submissionEmail " + submissionEmail);
                    // Debug mode completes the request locally. It runs the submission rules,
                    // replies with status 1 and saves a .bin copy, but transmits nothing.
                    if (binaryMode == 1) {
                        // Binary debug case
                        String processedDataString = mCurrentFormProcessor.processInstanceFile(new File(formFilePath));
                        AppLogger.debug(TAG, "SendformtoThorium Binary Debug Processed Data:: " + processedDataString);
                        AppLogger.debug(TAG, "Binary Output case Debug");
                        CmdbUtils.markCompletedLogged(this, cmId);
                        Rules.executeSubmissionRules(processingFilePath, getApplicationContext());
                        if (formReplyTo != null) {
                            AppLogger.debug(TAG, "mFormsClient not null");
                            Bundle response = new Bundle();
                            response.putInt("key_request_status", 1);
                            response.putLong("key_cm_id", cmId);
                            response.putLong("key_client_id", clientId);

                            Message msg = Message.obtain(null, 2);
                            msg.setData(response);

                            try {
                                formReplyTo.send(msg);
                            } catch (RemoteException e) {
                                AppLogger.errorWithStackTrace(TAG, "Error sending response to send forml: ", e);
                            }
                        } else {
                            AppLogger.debug(TAG, "Null replyTo in send form request.");
                        }
                        mCurrentFormProcessor = null;
                        clearCurrentRequest();

                        // Save as bin
                        FormFileUtils.saveAsBin(getApplicationContext(), formFilePath, processedDataString.toString());
                        return true;
                    } else if (binaryMode == 2) {
                        // Binary true case
                        File form = new File(formFilePath);
                        String processedDataString = mCurrentFormProcessor.processInstanceFile(form);
                        String freeformName = mCurrentFormProcessor.processFreeformName(form);
                        AppLogger.debug(TAG, "SendformtoThorium Binary Processed Data:: " + processedDataString);
                        AppLogger.debug(TAG, "Binary Output case True");
                        // The processor is cleared before sending, so a retry starts from the
                        // stored binary data instead.
                        mCurrentFormProcessor = null;
                        //send binary form
                        boolean sent = sendBinaryForm(processedDataString, id, processingFilePath, transportType);
                        if (sent) {
                            return true;
                        } else {
                            //record Binary Data
                            CmdbUtils.setFormProcessed(this, id, processedDataString, "BINARY_TRUE", null, freeformName);
                            return false;
                        }
                    } else if (binaryMode == 0) {
                        // Process template
                        File form = new File(formFilePath);
                        byte processedData_byte[] = mCurrentFormProcessor.processTemplate(form);
                        String processedDataString = "";
                        // A null template result becomes an empty string for broadcast and
                        // logging. The raw null array is still what gets written or emailed below.
                        if (processedData_byte != null) {
                            processedDataString = new String(processedData_byte, "UTF-8");

                        }
                        broadcastProcessing(processedDataString);
                        if (mCurrentFormProcessor.getInternetFields() != null && mCurrentFormProcessor.getInternetFields().size() > 0)
                            sendFormTemplates(form);
                        String freeformName = mCurrentFormProcessor.processFreeformName(form);
                        AppLogger.debug(TAG, "Request " + cmId + " client id: " + clientId + " formID " + id);
                        // Encoded output takes priority over the template text; the stored binary
                        // flag records which one was saved.
                        String output = encodedOutput;
                        boolean binary = true;
                        if (output == null) {
                            output = processedDataString;
                            binary = false;
                        }
                        String formType = mCurrentFormProcessor.getFormName();
                        SubmissionDao.updateFormOutputWithSequence(getApplicationContext(), cmId, clientId, output, binary ? 1 : 0, mCurrentFormProcessor.getFormName());
                        AppLogger.debug(TAG, "SendformtoThorium Processed Data:: " + processedData_byte);
                        String cc = null;
                        // In developer mode with form sending on, the recipient and subject are
                        // replaced. A cc is set only for the EFORM sending type.
                        if (formSettings.isDeveloperModeEnabled() && formSettings.isFormsSending()) {
                            submissionEmail = resolveFormType(submissionEmail);
                            emailSubject = resolveFormName(emailSubject);
                            cc = SubmissionType.EFORM.equals(formSettings.getFormsSendingType()) ? formSettings.getFormsSendingCc() : null;
                        }

                        // Forms with no recipient, and any form sent over INTERNET, go out as a
                        // file, even if a recipient is set.
                        if (submissionEmail == null || transportType == NetworkType.INTERNET) {
                            AppLogger.debug(TAG, "sendform not submission email or notify field case");
                            AppLogger.debug(TAG, "sendform send file");
                            File formOutput = File.createTempFile("PROCESSED_FORM", ".txt");
                            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(formOutput));
                            out.write(processedData_byte);
                            out.close();
                            // The stored value is an absolute path, so it starts with the
                            // separator. A retry therefore skips the inline-content branch and
                            // resends this file through buildFileName and sendByTransport.
                            CmdbUtils.setFormProcessed(this, id, formOutput.getAbsolutePath(), null, null, freeformName);
                            String fileName = buildFileName(formFilePath, freeformName, "txt");
                            if (formType != null) {
                                return sendByTransport(formOutput.getAbsolutePath(), fileName, id, processingFilePath, true, transportType);
                            }
                            // Without a form name, a file name containing "Vanuatu" sends the
                            // output string as bytes instead of the temp file.
                            if (!TextUtils.isEmpty(fileName) && fileName.contains("Vanuatu")) {
                                return sendBytes(output.getBytes("UTF-8"), transportType);
                            }
                            return sendByTransport(formOutput.getAbsolutePath(), fileName, id, processingFilePath, false, transportType);
                        } else if (!submissionEmail.toLowerCase().equals("notify")) {
                            AppLogger.debug(TAG, "sendform send email to " + submissionEmail);
                            if (sendEmailForm(processedData_byte, id, submissionEmail, emailSubject, cc, transportType))
                                return true;
                            else {
                                AppLogger.debug(TAG, "Problem sending message for form.");
                                mCurrentFormProcessor = null;
                                // The processed text is stored along with its recipient and
                                // subject. A retry then resends it through sendStoredEmailForm
                                // without running the processor again.
                                CmdbUtils.setFormProcessed(this, id, processedDataString, submissionEmail, emailSubject, null);
                                return false;
                            }

                        } else {
                            // Queues the text locally, marks the request completed and replies
                            // with status 1. No transport is used.
                            enqueueMessage(processedDataString);
                            CmdbUtils.markCompletedLogged(this, cmId);
                            if (formReplyTo != null) {
                                AppLogger.debug(TAG, "sendform notify email");
                                Bundle response = new Bundle();
                                response.putInt("key_request_status", 1);
                                response.putLong("key_cm_id", cmId);
                                response.putLong("key_client_id", clientId);

                                Message msg = Message.obtain(null, 2);
                                msg.setData(response);

                                try {
                                    formReplyTo.send(msg);
                                } catch (RemoteException e) {
                                    AppLogger.errorWithStackTrace(TAG, "Error sending response to send forml: ", e);
                                }
                            } else {
                                AppLogger.debug(TAG, "Null replyTo in send form request.");
                            }
                            mCurrentFormProcessor = null;
                            clearCurrentRequest();
                            return true;

                        }
                    } else {
                        // Any other binary mode returns false without marking the request or
                        // replying.
                        return false;
                    }
                } catch (FormProcessingException e) {
                    AppLogger.error(TAG, "sendform Unable to process form: " + e);
                    handleFormFailure(id, "Error processing form");
                    return false;
                } catch (IOException e) {
                    AppLogger.errorWithStackTrace(TAG, "Error writing results to file: ", e);
                    return false;
                }
            } else {
                // Form not found
                AppLogger.debug(TAG, "Can't find form " + id + " Cursor is null");
                // A null cursor marks the request failed and then falls through to the final
                // return false.
                CmdbUtils.markFailedWithMessage(this, cmId, "Form not found!");

                // Inform the client of the failure
                if (formReplyTo != null) {
                    Bundle response = new Bundle();
                    response.putInt("key_request_status", 2);
                    response.putLong("key_cm_id", cmId);
                    response.putLong("key_client_id", clientId);
                    Message msg = Message.obtain(null, 2);
                    msg.setData(response);

                    try {
                        formReplyTo.send(msg);
                    } catch (RemoteException e) {
                        AppLogger.errorWithStackTrace(TAG, "Error sending response to send forml: ", e);
                    }
                } else {
                    AppLogger.debug(TAG, "Null replyTo in send form request.");
                }

            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Only the null-cursor branch reaches this line; every route through a found form returns
        // earlier.
        return false;
    }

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
            thoriumId = thoriumService.getThoriumId();
            clearServiceListener();
            // The -213 check applies only to the LEO/TST service. In that case nothing is recorded
            // for the device and no status message goes out; only the finally block runs.
            if ((thoriumService instanceof LeoTstThoriumService) && thoriumId == -213) {
                // terminal id -213 on this API: no connection status is sent
            } else {
                getSharedPreferences(PREFS_NAME,
                        AppConstants.MULTI_PROCESS_MODE).edit().putBoolean(device.getAddress(), true).apply();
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
                boolean isTriton = (thoriumService instanceof TritonThoriumService);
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

    private void syncArgosTransmitters(@NonNull String transmittersResponse) {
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
                BaseEntity tRecord = ArgosProviderDao.getTransmitterByTransmitterId(this, transmitter.getTransmitterId());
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
                    if (response.getMeta().getCode() == 200) {
                        // A 200 status is taken to mean the response is a ContentResponse.
                        handleArgosContent(((ContentResponse) response).getContent());
                    } else {
                        if (response.getMeta().getMessage() != null) {
                            throw new WebServiceHttpResponseException(response.getMeta().getCode(), response.getMeta().getMessage());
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
    private static final String KEY_MAC_ADDR = "cmservice_key_mac_addr";

    // Signal state reported to clients
    private int serviceState = -1;


    private boolean sendMmResponse(String response, @NonNull NetworkType activeConnection) {
        byte messageType   = (byte) ((this.currentRefId / (1024 * 1024 * 256)));
        byte command       = (byte) ((this.currentRefId % (1024 * 1024 * 256)) / (1024 *
                1024 * 16));
        short sequence     = (short) (byte) (((this.currentRefId % (1024 * 1024 * 256)) % (1024 *
                1024 * 16)) / (1024 * 64));
        short requestHash  = (short)(((this.currentRefId % (1024 * 1024 * 256)) % (1024 *
                1024 * 16)) % (1024 * 64));

        AppLogger.debug(TAG, "Sending MM response: " + messageType + " command: " + command +
                " for request: " + requestHash + " mCurrentRequestReferenceID: " +
                currentRefId + " sequence: " + sequence);

        boolean done = true;
        if (messageType == 1) {
            AppLogger.error(TAG, "MM Failure: " + response);
            FreeFormMessage adminMessage = new AdminResponseFreeFormMessage(
                    thoriumId, requestHash, (short) 0, (short) 1, response);

            BinaryMessage mmResponse = new BinaryMessage(BeaconPreferences.getBeaconType(this), activeConnection);
            mmResponse.setBodyBytes(adminMessage.getBytes());

            try {
                thoriumService.connect();
                thoriumService.send(mmResponse);
            } catch (ThoriumException e) {
                AppLogger.errorWithStackTrace(TAG, "Error sending MM response: ", e);
                return false;
            }
        }
        else {
            switch (command) {
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    AppLogger.debug(TAG, "CM_ADMIN_COMMAND VALUE IS  " + response);
                    FreeFormMessage adminMessage = new AdminResponseFreeFormMessage(
                            thoriumId, requestHash, sequence, (short) 1, response);

                    BinaryMessage mmResponse = new BinaryMessage(BeaconPreferences.getBeaconType(this), activeConnection);
                    mmResponse.setBodyBytes(adminMessage.getBytes());

                    try {
                        thoriumService.connect();
                        thoriumService.send(mmResponse);
                    } catch (ThoriumException e) {
                        AppLogger.errorWithStackTrace(TAG, "Error sending MM response: ", e);
                        return false;
                    }
                    break;
                case 10:
                case 11:
                    AppLogger.debug(TAG, "CM_ADMIN_COMMAND VALUE IS  " + response);
                    FreeFormMessage adFFMsg = new AdminResponseFreeFormMessage(
                            thoriumId, requestHash, sequence, (short) 1, response);

                    BinaryMessage adMsg = new BinaryMessage(BeaconPreferences.getBeaconType(this), activeConnection);
                    adMsg.setBodyBytes(adFFMsg.getBytes());

                    try {
                        thoriumService.connect();
                        thoriumService.send(adMsg);
                    } catch (ThoriumException e) {
                        AppLogger.errorWithStackTrace(TAG, "Error sending MM response: ", e);
                        return false;
                    }
                    break;
                case 0:
                    // Run command: reports the tcp/ip config
                    AppLogger.debug(TAG, "CM_ADMIN_COMMAND_RUN_COMMAND");
                    AppLogger.debug(TAG, "value is " + response);
                    AppLogger.debug(TAG, "mThoriumID is " + thoriumId + " requestId " +
                            requestHash + " sequence " + sequence);
                    String newString = response + "\n ";

                    AppLogger.debug(TAG, "Sending tcp/ip config report: " + response);
                    adminMessage = new AdminResponseFreeFormMessage(
                            thoriumId, requestHash, sequence, (short) 1, "" + newString);

                    BinaryMessage adminBinaryMessage = new BinaryMessage(BeaconPreferences.getBeaconType(this), activeConnection);
                    adminBinaryMessage.setBodyBytes(adminMessage.getBytes());

                    try {
                        thoriumService.connect();
                        thoriumService.send(adminBinaryMessage);
                    } catch (ThoriumException e) {
                        AppLogger.errorWithStackTrace(TAG, "Error sending MM response in Config " +
                                "Admin Command: ", e);
                        return false;
                    }
                    break;

                case 1:
                    // Diagnostic report: check that filename is valid
                    if(response != null && !response.isEmpty() && response.charAt(0) == File.separatorChar) {
                        File diagnosticReportFile = new File(response);
                        if(diagnosticReportFile.exists()) {
                            // Read the file contents
                            StringBuilder text = new StringBuilder();
                            try {
                                BufferedReader br = new BufferedReader(new FileReader(diagnosticReportFile));
                                String line;
                                while ((line = br.readLine()) != null) {
                                    text.append(line);
                                    text.append("\n");
                                }
                                br.close();
                            }
                            catch (IOException e) {
                                AppLogger.errorWithStackTrace(TAG, "Error reaing MM file: ", e);
                            }
                            AppLogger.debug(TAG, "Sending diagnostic report: " + response);

                            // Limit the report to 1500 characters
                            if (text.length() > 1500) {
                                text.delete(1500, text.length());
                            }

                            adminMessage = new AdminResponseFreeFormMessage(
                                    thoriumId, requestHash, sequence, (short) 1, text.toString());

                            adminBinaryMessage = new BinaryMessage(BeaconPreferences.getBeaconType(this),
                                    activeConnection);
                            adminBinaryMessage.setBodyBytes(adminMessage.getBytes());

                            try {
                                thoriumService.connect();
                                thoriumService.send(adminBinaryMessage);
                            } catch (ThoriumException e) {
                                AppLogger.errorWithStackTrace(TAG, "Error sending MM response: ", e);
                                done = false;
                            }
                        }
                        else {
                            CmdbUtils.markCompletedLogged(this, cmId);
                            clearCurrentRequest();
                            done = false;
                        }
                    }
                    else {
                        CmdbUtils.markCompletedLogged(this, cmId);
                        clearCurrentRequest();
                        done = false;
                    }
                    break;
                case 2:
                    File diagnosticLogFile = new File(response);
                    if(diagnosticLogFile.exists()) {
                        // Read the file contents
                        StringBuilder text = new StringBuilder();
                        try {
                            BufferedReader br = new BufferedReader(new FileReader(diagnosticLogFile));
                            String line;
                            while ((line = br.readLine()) != null) {
                                text.append(line);
                                text.append("\n");
                            }
                            br.close();
                        }
                        catch (IOException e) {
                            AppLogger.errorWithStackTrace(TAG, "Error reaing MM file: ", e);
                        }

                        adminMessage = new AdminResponseFreeFormMessage(
                                thoriumId, requestHash, sequence, (short) 1, text.toString());

                        adminBinaryMessage = new BinaryMessage(BeaconPreferences.getBeaconType(this),
                                activeConnection);
                        adminBinaryMessage.setBodyBytes(adminMessage.getBytes());

                        try {
                            thoriumService.connect();
                            thoriumService.send(adminBinaryMessage);
                        } catch (ThoriumException e) {
                            AppLogger.errorWithStackTrace(TAG, "Error sending MM response: ", e);
                            return false;
                        }
                    }
                    else {
                        done = false;
                    }
                    break;
                default:
                    done = false;
                    break;
            }
        }
        if (!done) {
            clearCurrentRequest();
        }
        return true;
    }

    /**
     * Sends the stored weather request over the internet
     * @param requestId The weather request id
     * @return True for success
     */
    private boolean sendWeatherRequestToInternet(long requestId) {
        AppLogger.debug(TAG, "Send weather request to Internet");
        Cursor cursor = CmdbUtils.getWeatherRequest(this, requestId);
        try {
            AppLogger.debug(TAG, "cursor count" + cursor.getCount());
            if (cursor.moveToFirst() && cursor.getCount() == 1) {
                long requestID = cursor.getLong(cursor.getColumnIndex("REQUEST_ID"));
                int type = cursor.getInt(cursor.getColumnIndex("REQUEST_TYPE"));
                String areaOrZone = cursor.getString(cursor.getColumnIndex("AREA_OR_ZONE"));
                double latitude = cursor.getDouble(cursor.getColumnIndex("LAT"));
                double longitude = cursor.getDouble(cursor.getColumnIndex("LON"));

                WeatherLocation weatherRequest = null;
                String areaID;
                String area;

                AppLogger.debug(TAG,"CMSERVICE APID is " + apid);

                if (type == 0) {
                    areaID = "";
                    area = areaOrZone;

                } else if (type == 1) {
                    areaID = areaOrZone;
                    area = "";

                } else {
                    areaID = "";
                    area = "";
                }
                try {
                    if (this.thoriumId > 0)
                        fallbackThoriumId = this.thoriumId;
                    else
                        fallbackThoriumId = Integer.valueOf(adminSettings.getThoriumId("0"));

                    AppLogger.debug(TAG, "Area String = " + areaID);
                    AppLogger.debug(TAG, "lat String = " + latitude);
                    AppLogger.debug(TAG, "lon String = " + longitude);
                    AppLogger.debug(TAG, "requestId String = " + requestID);
                    AppLogger.debug(TAG, "mThoriumID String = " + fallbackThoriumId);
                    AppLogger.debug(TAG, "type String = " + type);
                    AppLogger.debug(TAG, "Apid String = " + apid);

                    weatherRequest = new WeatherLocation(areaID, type, latitude, longitude,
                            (int) requestID, "", fallbackThoriumId, "", area);
                    return ThoriumClient.sendWeather(weatherRequest, this.apid, this.email);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } finally {
            cursor.close();
        }
        return false;
    }

    private void setupRepeatedPdr(boolean enable, int rate, Messenger messenger){
        AppLogger.verbose(TAG,"setupRepeatedPDR - enable : "+enable + ", frequency : " + rate);
        try {
            if (DialogUtils.isIxModel() && thoriumService.isConnected()) {
                IrdSvcReturnCode code = thoriumService.setupRepeatedPdr(enable, rate);

                Bundle bundle = new Bundle();
                bundle.putParcelable("key_setup_repeated_pdr_status", code);

                Message message = new Message();
                message.what = 12;
                message.setData(bundle);

                if (messenger != null) {
                    messenger.send(message);
                }
            }
        } catch (ThoriumException | RemoteException e) {
            AppLogger.errorWithStackTrace(TAG, e.getMessage(), e);
        }
    }

    private boolean handleWeatherAlertBytes(byte[] payload) {
        boolean result = true;
        MarlinAlertMessage marlinAlert = new MarlinAlertMessage(payload);
        WeatherAlert alert = marlinAlert.getAlert();

        if (marlinAlert.isEmpty()) {
            CmdbUtils.deleteWeatherAlertByName(this, alert.getTyphoonName());
            result = false;

            Intent intent = new Intent();
            intent.setAction("com.belvaren_marlin.action.marlinweatheralertdelete");
            intent.putExtra("android.intent.extra.DATA_REMOVED", alert.getTyphoonName().trim());
            sendBroadcast(intent);

        } else {
            CmdbUtils.addWeatherAlert(this, alert);
        }
        return result;
    }

    /**
     * Replies to the request of the last known location
     * @param replyTo Messenger to reply to
     * @param msg The VMS message
     */
    private void sendLocation(Messenger replyTo, Vms msg) {
        try {
            Message replyMessage = Message.obtain(null, 4);
            Bundle data = new Bundle();
            replyMessage.setData(data);

            if (msg != null) {
                AppLogger.debug(TAG, "Location HDOP: " + msg.getHdop());
                if (!TextUtils.isEmpty(msg.getLatitude()) &&
                        !TextUtils.isEmpty(msg.getLongitude()) &&
                        msg.getDate() != null)
                {
                    data.putBoolean("key_loc_avail", true);
                    data.putString("key_loc_lat", msg.getLatitude());
                    data.putString("key_loc_lon", msg.getLongitude());
                    data.putLong("key_loc_date", msg.getDate().getTime());
                    data.putBoolean("key_loc_system_date_check", isSystemDateCorrect(msg.getDate()));
                    data.putInt("key_loc_heading", msg.getHeading());
                    data.putFloat("key_loc_speed", msg.getSpeed());
                } else {
                    data.putBoolean("key_loc_avail", false);
                }

                // Update the Thorium service state based on location accuracy
                if (!DialogUtils.isIxModel()) {
                    if (msg.getHdop() == 0)
                        serviceState = 5;
                    else if (msg.getHdop() > 0 && msg.getHdop() <= 2)
                        serviceState = 4;
                    else if (msg.getHdop() > 2 && msg.getHdop() <= 5)
                        serviceState = 3;
                    else if (msg.getHdop() > 0 && msg.getHdop() <= 10)
                        serviceState = 2;
                    else if (msg.getHdop() > 0 && msg.getHdop() <= 20)
                        serviceState = 1;
                    else if (msg.getHdop() > 20)
                        serviceState = 0;
                }

            } else {
                data.putBoolean("key_loc_avail", false);
            }

            if(DialogUtils.isIxModel()) {
                try{
                    IrdSvcOperatingStatus ixStatus = thoriumService.getOperatingStatus();
                    if(ixStatus!=null) {
                        serviceState = resolveStatus(ixStatus, computeRssiState(ixStatus));
                    }
                    AppLogger.info(TAG,"RSSI : RSSI signal strength from cache : "+ serviceState);
                } catch (ThoriumException e) {
                    AppLogger.error(TAG,"Error getting operating status");
                }
            }

            data.putInt("key_thorium_rssi", serviceState);
            replyTo.send(replyMessage);

        } catch (RemoteException e) {
            AppLogger.debug(TAG, "Exception replying to remote: " + e);
        }
    }

    /**
     * Process an incoming weather email. The subject holds the request id, optionally
     * followed by the part number and the total number of parts.
     * @param message The weather message
     */
    private void handleWeatherEmail(FullMessage message) {
        boolean messageComplete = false;
        String forecastText = message.getBody();
        String[] subjectComponents = message.getSubject().split("\\.");

        long requestId, forecastRowId = -1;
        int messageNumber, totalMessageCount;
        if (subjectComponents.length == 1) {
            // Case: single part forecast
            AppLogger.debug(TAG, "Received weather response for request: " + subjectComponents[0]);
            requestId = Long.parseLong(subjectComponents[0]);
            totalMessageCount = 1;
            messageNumber = 1;
            messageComplete = true;

        } else if (subjectComponents.length == 3) {
            // Case: multiple part forecast
            AppLogger.debug(TAG, "Received weather response for request: "  + subjectComponents[0] + " part " + subjectComponents[1] + " of " + subjectComponents[2]);
            requestId = Long.parseLong(subjectComponents[0]);
            messageNumber = Integer.parseInt(subjectComponents[1]);
            totalMessageCount = Integer.parseInt(subjectComponents[2]);

            messageComplete = totalMessageCount == 1;

        } else {
            // Unknown subject
            AppLogger.error(TAG, "Weather email subject format incorrect!");
            return;
        }

        // If a multipart message, insert into an intermediary table and see if the message
        // is complete
        if (!messageComplete) {

            Cursor cursor = CmdbUtils.getWeatherMessagesByRequest(this, requestId);
            if (cursor != null && cursor.moveToFirst()) {
                forecastRowId = cursor.getInt(cursor.getColumnIndex("_ID"));
                totalMessageCount = cursor.getInt(cursor.getColumnIndex("TOTAL_MESSAGE_COUNT"));
                int receivedMessageCount = cursor.getInt(cursor.getColumnIndex("MESSAGE_COUNT")) + 1;

                // Set the piece identifier
                String piece = "<PIECE:" + String.valueOf(messageNumber) + ">" +
                        forecastText + "</PIECE>";
                String previousForecastText = cursor.getString(cursor.getColumnIndex("FORECAST"));
                forecastText = previousForecastText + piece;
                if (receivedMessageCount == totalMessageCount) {
                    forecastText = reassemblePieces(forecastText, totalMessageCount);
                    messageComplete = true;
                }
                CmdbUtils.updateWeatherForecast(this, forecastRowId, receivedMessageCount, forecastText);
            } else {
                forecastRowId = CmdbUtils.addWeatherMessage(this, requestId, totalMessageCount, "<PIECE:" + String.valueOf(messageNumber) + ">" +
                        forecastText + "</PIECE>");
            }
            if (cursor != null)
                cursor.close();
        }

        if (messageComplete) {
            boolean delivered = false;
            if (clientType4Messenger != null) {
                Message messageToSend = Message.obtain(null, 6);
                Bundle weatherResponseData = new Bundle();
                weatherResponseData.putLong("key_weather_id", requestId);
                weatherResponseData.putString("key_weather_forecast", forecastText);
                messageToSend.setData(weatherResponseData);
                try {
                    clientType4Messenger.send(messageToSend);

                    // If the message was received by the clientType4Messenger, delete it from the weather messages table
                    if(forecastRowId != -1)
                        CmdbUtils.deleteWeatherMessage(this, forecastRowId);
                    delivered = true;

                } catch (RemoteException e) {
                    AppLogger.debug(TAG, "RemoteException sending email to client: " + e);
                }
            } else if (fallbackMessenger != null) {
                Message messageToSend = Message.obtain(null, 6);
                Bundle weatherResponseData = new Bundle();
                weatherResponseData.putLong("key_weather_id", requestId);
                weatherResponseData.putString("key_weather_forecast", forecastText);
                messageToSend.setData(weatherResponseData);
                try {
                    fallbackMessenger.send(messageToSend);
                } catch (RemoteException e) {
                    AppLogger.debug(TAG, "RemoteException sending email to home client: " + e);
                }
            }

            // Unless the primary client received it, store the forecast and queue a task for it
            if (!delivered) {
                CmdbUtils.addTask(this, 1, forecastRowId == -1
                        ? CmdbUtils.addWeatherMessage(this, requestId, totalMessageCount, forecastText)
                        : forecastRowId);
                refreshWeatherData(CmdbUtils.countTasksTypeOne(this));
            }
        }
    }

    /**
     * Evaluates GPS timestamp and device internal time
     * @param gpsTimestamp the GPS time
     * @return true if the timestamps are at most 30 minutes apart
     */
    private boolean isSystemDateCorrect(Date gpsTimestamp){
        DateTime gpsDate = new DateTime(gpsTimestamp);
        DateTime systemDate = new DateTime(); // defaults to System timezone
        boolean correctDateFormat = Math.abs(Minutes.minutesBetween(gpsDate.withZoneRetainFields(DateTimeZone.UTC),systemDate.withZone(DateTimeZone.UTC)).getMinutes()) <= 30;
        AppLogger.debug(TAG, "System date correct: " + correctDateFormat);
        return correctDateFormat;
    }

    private int getAckStatus(@Nullable NetworkType networkType){
        if ( networkType == NetworkType.CELLULAR){
            return -5;
        }else{
            return -3;
        }
    }

    private void handleAlertDelete(Messenger secondaryReplyTo, Message msg){
        Bundle data = msg.getData();
        long startReferenceID = data.getLong("key_alert_start_ref_id", -1L);
        Alert alert = AlertDb.getAlertById(this,startReferenceID);
        if ( alert != null ){
            if (clientId == alert.getClientId()) clearCurrentRequest();
            AlertDb.markAlertSent(this, alert.getRowId(), alert.getCmId());
            // Update UI
            if ( secondaryReplyTo != null ){
                Bundle bundle = new Bundle();
                bundle.putLong("key_client_id",alert.getClientId());
                bundle.putLong("key_cm_id",alert.getCmId());
                bundle.putInt("key_request_status", 4);
                bundle.putInt("key_request_type", 18);
                Message message = Message.obtain(null, 2);
                message.setData(bundle);
                try {
                    secondaryReplyTo.send(message);
                } catch (RemoteException e) {
                    AppLogger.debug(TAG, "Error sending Alert: " + e);
                }
            }
        }
    }

    private void handleArgosResponseFile(File argosResponseFile) {

        String fileContent = "";

        AppLogger.debug(TAG, "Handling ARGOS response file: " + argosResponseFile.getName());

        BufferedInputStream bis = null;
        try {
            if (argosResponseFile.getName().toLowerCase().endsWith(".zip")) {
                AppLogger.debug(TAG, "Unzipping ARGOS response file: " + argosResponseFile.getName() + "...");
                ZipUtils zipEngine = new ZipUtils();
                String unzippedContent = zipEngine.readFirstEntry(argosResponseFile);
                if (unzippedContent != null)
                    fileContent = unzippedContent;

            } else {
                bis = new BufferedInputStream(new FileInputStream(argosResponseFile));
                byte[] bArray = new byte[(int) argosResponseFile.length()];
                bis.read(bArray,0,(int) argosResponseFile.length());
                bis.close();

                fileContent = new String(bArray, "UTF-8");
            }
        } catch (IOException e) {
            AppLogger.error(TAG,"Error while processing ARGOS response file! Filename: " + argosResponseFile.getName());
            AppLogger.error(TAG, "Exception: " + e.toString());
        } finally {
            if (bis!=null)
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }

        try {
            // Synchronize with ArgosMAp
            handleArgosContent(fileContent);
        } catch (ArgosSyncException e) {
            AppLogger.error(TAG, "Error while processing ARGOS response.");
        }
        // Delete ARGOS file
        argosResponseFile.delete();
    }

    private static final short REQUEST_CODE = 1963;
    
    
    /**
     * Acts only when the Iridium network is unavailable, and only for a row with MESSAGE_TYPE 0
     * and SILENT_ALERT 0. The cursor is closed in finally, also when a lookup throws.
     */
    private void playAlertSound(long alertId, long clientId) {
        if (!isIridiumNetworkAvailable()) {
            Cursor cursor = null;
            try {
                cursor = CmdbUtils.getAlert(CMService.this, alertId);
                if (cursor != null && cursor.moveToFirst()) {
                    int type = cursor.getInt(cursor.getColumnIndex("MESSAGE_TYPE"));
                    int silent = cursor.getInt(cursor.getColumnIndex("SILENT_ALERT"));
                    
                    if (type == 0 && silent == 0) {
                        // Called before alertDialog is overwritten so the previous dialog is not
                        // left showing.
                        dismissDialog();
                        alertDialog = createAlertDialog(AlertDb.getAlertByClientId(CMService.this, clientId));
                        if (alertDialog != null) {
                            DialogUtils.showOverlayDialog(alertDialog);
                            alertShown = true;
                            // The default notification sound plays only if a dialog was actually
                            // shown.
                            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                            final MediaPlayer mp = MediaPlayer.create(this, uri);
                            mp.start();
                        }
                    }
                }
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        
    }
    
    
    
    /**
     * Shows nothing for zero or negative counts, or when the email form setting is off.
     */
    private void showNotification(int nbEmails) {
        if (nbEmails > 0 && FormSetting.EMAIL.isEnabled()) {
            notificationHelper.showEmailNotification(nbEmails);
        }
    }
    
    
    /**
     * For the EFORM sending type the configured subject replaces the given name. A null or other
     * type keeps the name.
     */
    private String resolveFormName(String name) {
        String formName = name;
        Submission.SubmissionType submissionType = formSettings.getFormsSendingType();
        if (submissionType != null) {
            switch (submissionType) {
                case EFORM:
                    formName = formSettings.getFormsSendingSubject();
                    break;
                default:
                    break;
            }
        }
        return formName;
    }

    /**
     * Picks the recipient for the current sending type: "notify" for notifications,
     * the configured address for e-forms and none for free-form messages.
     */
    private String resolveFormType(String formName) {
        Submission.SubmissionType format = formSettings.getFormsSendingType();
        if (format != null) {
            switch (format) {
                case NOTIFY:
                    formName = "notify";
                    break;
                case EFORM:
                    return formSettings.getFormsSendingAddress();
                case FREEFORM:
                    return null;
                default:
                    break;
            }
        }
        // A null or other format returns the given name unchanged.
        return formName;
    }
    
    
    /**
     * Fetches the event by the cmId parameter but flags the request with the cmId field. Returns
     * true only when sendMessage reports success.
     */
    private boolean sendThailandFishingEvent(long rowId, long cmId) {
        NetworkType networkType = NetworkType.IRIDIUM;
        if (thoriumService.isConnected()) {
            try {
                // If getThoriumId throws, thoriumId keeps its previous value and the next check
                // decides on it.
                thoriumId = thoriumService.getThoriumId();
            } catch (ThoriumException e) {
                AppLogger.errorWithStackTrace(TAG, "SendForm Error getting thorium id sending binary form: ", e);
            }
            // A non-positive id returns false without flagging the request.
            if (thoriumId > 0) {
                FaEvent fishEvent = CmdbUtils.getBeaconEvent(this, cmId);
                // An event without a type is never sent.
                if (fishEvent.hasType()) {
                    LocationEncoder locationEncoder = new LocationEncoder(fishEvent);
					
					AppLogger.debug(TAG, "Sending thailand fish event to thorium: " + fishEvent.getType());
					AppLogger.debug(TAG, "Sending thailand fish event to thorium: " + fishEvent.getLocation().getLatitude());
					AppLogger.debug(TAG, "Sending thailand fish event to thorium: " + fishEvent.getLocation().getLongitude());
					AppLogger.debug(TAG, "Sending thailand fish event to thorium: " + fishEvent.getLocation().getTime());
					
                    try {
                        BinaryMessage binaryMsg = new BinaryMessage(BeaconPreferences.getBeaconType(this),
                                networkType);
                        binaryMsg.setBodyBytes(locationEncoder.encode());
                        AppLogger.debug(TAG, "Send Form Thailand Fishing event request");
                        // Every send path calls connect right before send.
                        thoriumService.connect();
                        if (thoriumService.send(binaryMsg)) {
                            return true;
                        }
                        AppLogger.debug(TAG, "Send Form Problem sending message for thailand fishing event.");
                    } catch (ThoriumException e) {
                        AppLogger.debug(TAG, "SendForm Problem sending message for thailand fishing event" + e);
                    }
                }
            }
            
            
        }   else {
            CmdbUtils.addTypeFlag(this, this.cmId, currentRequestType);
        }
        return false;
    }
    
    /**
     * Returns null unless overlay permission is granted and the alert is non-null, silent and of
     * message type 0.
     */
    @Nullable
    public AlertDialog createAlertDialog(Alert alert) {
        final boolean overlayPermission = PermissionHelper.hasOverlayPermission(this);
        AlertDialog argosAlertDialog = null;
        if (overlayPermission && alert != null && alert.isSilent() && alert.getMessageType() == 0) {
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_clsa));
            argosAlertDialog = builder.create();
            String textNotConnected;
            if(DialogUtils.isIxModel()) {
                textNotConnected = getString(R.string.alert_error_not_connected_to_thoriumX);
            } else {
                textNotConnected = getString(R.string.alert_error_not_connected_to_thorium);
            }
               
            if (argosAlertDialog != null && argosAlertDialog.getWindow() != null) {
                // Not cancelable, so the dialog closes only through one of its buttons. The
                // negative button is bound to this alert.
                argosAlertDialog.setCancelable(false);
                argosAlertDialog.setCanceledOnTouchOutside(false);
                
                argosAlertDialog.setIcon(R.drawable.ic_warning_white_24dp);
                argosAlertDialog.setTitle(R.string.alert_prompt_alert_failed_title);
                argosAlertDialog.setMessage(
                        getString(R.string.alert_prompt_alert_failed_message, textNotConnected));
                argosAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
                        new NoOpClickListener(this));
                argosAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.alert_prompt_cancel_alert),
                            new FormClickListener(this, alert));
                
                
            }
        }
        return argosAlertDialog;
    }
    
    
    /**
     * The cancel message row is stored first. Nothing is sent if the insert returns no uri or the
     * stored alert cannot be read back.
     */
    void cancelAlert(Long rowId) {
        Uri uri = AlertDb.insertMessageForAlert(this, rowId.longValue());
        if (uri != null) 
        {
            // PDR reporting is restored only on IX models once no pending alert lacks a message.
            if (DialogUtils.isIxModel() && !AlertDb.hasPendingAlertWithoutMessage(this))
            {
                AppLogger.info(TAG, "PDR reporting is set to the old version because an alert"
                        + "has been ended or canceled.");
                restorePdrReporting();
            }
            
            Alert alert = AlertDb.getMessageByUri(this, uri);
            if (alert != null) {
                // A missing client id is allocated and saved to the row before the bundle is
                // built, so the sent message and the database agree.
                if (alert.getClientId() == null) {
                    alert.setClientId(DialogUtils.incrementClientId(this));
                }
                AlertDb.setMessageClientId(this, alert.getRowId().longValue(), alert.getClientId().longValue());
                Bundle b = new Bundle();
                b.putLong("key_client_id", alert.getClientId().longValue());
                alert.toBundle(b);
                Message msg = Message.obtain(null, 37);
                msg.setData(b);
                sendAlert(msg);
            } else {
                AppLogger.debug(TAG, "Error retrieving Cancel Alert from db");
            }
        } else {
            AppLogger.debug(TAG, "Error inserting Cancel Alert into db");
        }
    }
    
    /**
     * Goes over the Internet only. Without a network it returns false and does not flag the
     * request.
     */
    private boolean sendRegistration(long rowId) {
        AppLogger.debug(TAG, "Send registration through Internet");
        
        Cursor cursor = CmdbUtils.getEntry(this, rowId);
        try {
            // Requires exactly one row. The cursor is closed in finally on every path, including
            // this early return.
            if (cursor == null || !cursor.moveToFirst() || cursor.getCount() != 1) {
                AppLogger.debug(TAG, "Can't find file in DB.");
                return false;
            }
            
            String appVersion;
            String androidVersion;
            String firmwareVersion;
            String previousVersion;
            String previousVersionCode;
            int tId;
            tId = cursor.getInt(cursor.getColumnIndex("TID"));
            // A stored TID of -1 falls back to the current thoriumId.
            if (tId == -1) {
                tId = thoriumId;
            }
            
            appVersion = cursor.getString(cursor.getColumnIndex("APP_VERSION"));
            androidVersion = cursor.getString(cursor.getColumnIndex("ANDROID_VERSION"));
            firmwareVersion = cursor.getString(cursor.getColumnIndex("FORM_PACKAGE_VERSION"));
            previousVersion = cursor.getString(cursor.getColumnIndex("PREVIOUS_VERSION"));
            previousVersionCode = cursor.getString(cursor.getColumnIndex("PREVIOUS_VERSION_CODE"));

            
            if (NetworkUtils.isNetworkAvailable(this)) {
                try {
                    return ThoriumClient.sendRegistration(tId, androidVersion, previousVersion,
                            appVersion, previousVersionCode, firmwareVersion);
                } catch (JSONException e) {
                    AppLogger.errorWithStackTrace(TAG, "JSON Exception", e);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }
    
    private boolean sendZippedFile(String path, String fileName, long rowId, boolean mandatoryZipping,
            NetworkType networkType) {
        AppLogger.debug(TAG, "SendForm sending file to thorium: " + path);
        // Copies the field so the reference is recorded against the request that was current when
        // the send began.
        long cmId = this.cmId;
        File file = new File(path);
        if (file.exists()) {
            String zipFileName;
            // Zip name drops only the last extension: "report.xml" gives "report.zip", "a.b.c"
            // gives "a.b.zip", and "data" gives "data.zip".
            int dotIndex = fileName.lastIndexOf(".");
            if (dotIndex == -1) {
                zipFileName = fileName + ".zip";
            } else {
                zipFileName = fileName.substring(0, dotIndex) + ".zip";
            }
            try {
                // The temp file only reserves a unique name. It is deleted so the FileOutputStream
                // creates it afresh.
                File zipFile = File.createTempFile("FORM", ".zip");
                zipFile.delete();
      
                ZipOutputStream out = new ZipOutputStream(
                        new BufferedOutputStream(new FileOutputStream(zipFile)));
                out.setMethod(ZipOutputStream.DEFLATED);
                ZipEntry e = new ZipEntry(fileName);
                e.setTime(System.currentTimeMillis());
                e.setSize(file.length());
                out.putNextEntry(e);
                // The whole file is read into one array, sized by casting its length to int.
                byte[] data = new byte[(int) file.length()];
                BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
                in.read(data);
                in.close();
                out.write(data);
                out.closeEntry();
                out.finish();
                out.close();

                Log.d(TAG, "Zip size:" + zipFile.length());
                Log.d(TAG, "Uncompressed size:" + file.length());
                Log.d(TAG, "Is compression mandatory:" + mandatoryZipping);
                
                // The raw file is sent only when zipping is optional and does not make it smaller
                long ref;
                // The second argument to startTransfer is true whenever the raw file is sent or
                // zipping was optional.
                if (mandatoryZipping || zipFile.length() <= file.length()) {
                    ref = startTransfer((short) -1, zipFile.getAbsolutePath(), zipFileName, !mandatoryZipping,
                                networkType);
                } else {
                    ref = startTransfer((short) -1,
                                file.getAbsolutePath(), path, true,
                            networkType);
                }

                // A ref of -1 means the transfer did not start. Only on success is the request
                // marked sent and the form row deleted.
                if (ref != -1) {
                    CmdbUtils.markSentWithRef(this, cmId, ref);
                    CmdbUtils.deleteForm(this, rowId);
                    currentForm = null;
                    return true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
    
    /**
     * Text is sent as UTF-8 bytes with no recipient.
     */
    private boolean sendStoredEmailForm(String content, long cmId, String path, String formName,
                                 NetworkType networkType) {
        

        byte[] payload = content.getBytes(Charset.forName("UTF-8"));
        return sendEmailForm(payload, cmId, path, formName, null, networkType);
        
    }
    private boolean sendEmailForm(byte[] payload, long cmId, String path, String formName, @Nullable String recipient,
                                  NetworkType networkType) {
        
        if (thoriumService.isConnected()) {
            try {
                thoriumId = thoriumService.getThoriumId();
            } catch (ThoriumException e) {
                AppLogger.errorWithStackTrace(TAG, "SendForm Error getting thorium id sending form email: ", e);
            }
            if (thoriumId > 0) {
                MailMessage mailMsg = new MailMessage(BeaconPreferences.getBeaconType(this),
                        networkType);

                mailMsg.setPayload(payload);
                mailMsg.setSender(path);
                if (formName != null && formName.length() > 0) {
                    mailMsg.setSubject(formName);
                } else {
                    mailMsg.setSubject("");
                }
                // When fallbackThoriumId is -213, the header is a fixed error address whose domain
                // depends on isThoriumBuild. Otherwise the header is derived from the current
                // thoriumId.
                if (fallbackThoriumId == -213) {
                    String emailDomain;
                    if (DialogUtils.isThoriumBuild()) {
                        emailDomain = "mail.vendor-us.example";
                    } else {
                        emailDomain = "mail.vendor-fr.example";
                    }
                    mailMsg.setHeader("terminal_info_error" + "@" + emailDomain);
                } else {
                    mailMsg.setHeader(DialogUtils.getEmailBodyForId(this, thoriumId));
                }
                // The recipient is set only when non-empty.
                if (!TextUtils.isEmpty(recipient)) {
                    mailMsg.setRecipient(recipient);
                }
                // The size check runs before any VMS query, so an oversize form fails without
                // touching the location.
                if (!checkEformSize(cmId, mailMsg)) {
                    return false;
                }
                Date vmsDate = null;
                Vms vms = null;
                // Makes at most MAX_VMS_ATTEMPTS (3) attempts and stops at the first VMS with a date.
                // An attempt made while disconnected still counts, so all three can pass without
                // querying anything.
                for (int i = 0; i < MAX_VMS_ATTEMPTS && vmsDate == null; i++) {
                    AppLogger.error(TAG, "JB: i:" + i);
                    if (thoriumService.isConnected()) {
                        try {
                            updateRegionFromVmsYear();
                        } catch (ThoriumException e) {
                            AppLogger.error(TAG, "Error while updating beacon type " + e);
                        }
                        try {
                            vms = thoriumService.getVms(BeaconPreferences.getBeaconType(this),false);
                        } catch (ThoriumException e) {
                            AppLogger.error(TAG, "Error while retrieving current location" + e);
                        }
                        if (vms != null) {
                            vmsDate = vms.getDate();
                            this.vms = vms;
                            AppLogger.error(TAG, "JB: vmsDate:" + vmsDate);
                        }
                    }
                }

                if(vmsDate == null && vms != null && vms.getDate() != null){
                    vmsDate = vms.getDate();
                    this.vms = vms;
                }

                if (vmsDate != null) {
                    AppLogger.debug(TAG, "JB: VMS Date format: " + vmsDate);
                    AppLogger.debug(TAG, "JB: VMS Date 2 " + vmsDate.getTime());
                    // Keeps the unshifted VMS date. emailOversizeEform later prints this value.
                    lastLocationTime = vmsDate;
                    // Shift the VMS date by the device's timezone offset
                    int offset = vmsDate.getTimezoneOffset();
                    long time = vmsDate.getTime();
                    // getTimezoneOffset returns minutes as UTC minus local time, so the negation
                    // adds local offset. At UTC+2 the offset is -120 and the time grows by 120 *
                    // 60 * 1000 = 7,200,000 ms. The shifted date is used only as the mail
                    // timestamp.
                    time += offset * 60 * 1000 * -1;

                    AppLogger.debug(TAG, "JB: VMS Date with offSet: " + time);
                    Date newDate = new Date(time);
                    
                    AppLogger.debug(TAG, "JB: VMS Date 3 " + newDate);
                    AppLogger.debug(TAG, "JB: VMS Date millis 3 " + newDate.getTime());
                    mailMsg.setTimestamp(newDate);
                    // For SER and NED forms, the first comma-separated field of the payload is
                    // read as the message date. SER uses MM/dd/yyyy HH:mm:ss and NED uses
                    // yyMMddHHmm. A message dated after the VMS date is flagged and not sent. A
                    // parse failure is only logged, and the send goes ahead.
                    if (formName != null && (isSerFile(formName) || isNedFile(formName))) {
                        try {
                            String secondLine = new String(payload, "UTF-8");
                            String[] bodyInfos = secondLine.split(",");
                            SimpleDateFormat serTimeFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault());
                            SimpleDateFormat nedTimeFormat = new SimpleDateFormat("yyMMddHHmm", Locale.getDefault());
                            Log.i(TAG, "Message date raw:" + bodyInfos[0]);
                                Date messageDate;
                            if (isSerFile(formName)) {
                                messageDate = serTimeFormat.parse(bodyInfos[0]);
                            } else {
                                messageDate = nedTimeFormat.parse(bodyInfos[0]);
                            }
                            // Formatting and reparsing through the SER pattern drops milliseconds,
                            // so 12:00:00.750 compares equal to a message stamped 12:00:00. The
                            // comparison uses the unshifted VMS date.
                            Date parseSendingDate = serTimeFormat.parse(serTimeFormat.format(vmsDate));
                            Log.i(TAG, "Message date:" + messageDate);
                            Log.i(TAG, "Sending date:" + parseSendingDate);
                            if (messageDate.equals(parseSendingDate)) {                   
                                Log.d(TAG, "Message date equals sending date");
                            } else if (messageDate.before(parseSendingDate)) {
                                Log.d(TAG, "Sending date after message date");
                            } else if (messageDate.after(parseSendingDate)) {
                                AppLogger.error(TAG, "SendForm Problem sending message - Message date after sending date");
                                CmdbUtils.addTypeFlag(this, this.cmId, currentRequestType);
                                return false;
                            }
                        } catch (ParseException | UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    AppLogger.debug(TAG, "SendForm Problem sending message - VMS not connected");
                    CmdbUtils.addTypeFlag(this, this.cmId, currentRequestType);
                    return false;
                }

                try {
                    AppLogger.debug(TAG, "SendForm Sending email mSatelliteService.sendBinaryMsg.");
                    thoriumService.connect();
                    // currentForm is cleared only after a successful send.
                    if(thoriumService.send(mailMsg)){
                        currentForm = null;
                        return true;
                    }

                    AppLogger.debug(TAG, "SendForm Problem sending message for form.");
                } catch (ThoriumException e) {
                    AppLogger.errorWithStackTrace(TAG,"SendForm Problem sending message for form.",e);
                }
            }
        } else {
            CmdbUtils.addTypeFlag(this, this.cmId, currentRequestType);
        }
        return false;
    }
    
    
    private boolean checkEformSize(long cmId, MailMessage mailMsg) {
        String s = mailMsg.getHeader() + mailMsg.getText() + mailMsg.getSender() + mailMsg.getSubject()
                + mailMsg.getBodyText();
        int bodySize;
        try {
            // Size is the UTF-8 byte count of header, text, sender, subject and body plus 9. A
            // 1991-byte concatenation gives 2000 and passes, while 1992 bytes gives 2001 and
            // fails. Java string concatenation turns a null part into the 4 characters "null". If
            // encoding fails, the size is 0 and the check passes.
            bodySize = s.getBytes("UTF-8").length + 9;
        } catch (UnsupportedEncodingException e) {
            AppLogger.errorWithStackTrace(TAG, e.getMessage(), e);
            bodySize = 0;
        }

        // On overflow the form is marked failed, a notification is shown and a broadcast sent. The
        // error email is queued unless developer mode is on with sending of form errors off.
        if (bodySize > 2000) {
            // Looks the submission up by the clientId field, not by the cmId parameter.
            Submission submission = SubmissionDao.getSubmissionByClientId(this, this.clientId);
            String formName = submission.getSubmissionName();
            handleFormFailure(cmId, "Eform size over 2kb");

            // downloadProgress is passed as a counter and bumped after each oversize form.
            int notificationId = notificationHelper.showFormTooLongNotification(formName, downloadProgress);
            downloadProgress++;

            Intent intent = new Intent("INTENT_ACTION_EFORM_OVER_SIZE_LIMIT");
            intent.putExtra("INTENT_EXTRA_FORM_NAME_OVER_LIMIT", formName);
            intent.putExtra("INTENT_EXTRA_NOTIFICATION_ID_OVER_LIMIT", notificationId);
            AppLogger.debug(TAG, "send e form over limit broadcast");
            sendBroadcast(intent);
            if (!formSettings.isDeveloperModeEnabled() || formSettings.isSendingOfFormErrors()) {
                emailOversizeEform(submission, bodySize);
            }
            return false;
        }

        return true;
    }
    
    /**
     * The email row is queued first. The request is added only when addEmail does not return -1.
     */
    private void emailOversizeEform(@NonNull Submission submission, int sizeInBytes) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd G 'at' HH:mm:ss");
        String message = "The eform " + submission.getSubmissionName() + " was not sent because its size is over 2kB (" + sizeInBytes
                + " bytes).";
        try {
            // The date comes from the last VMS fix recorded by sendEmailForm; before any fix the
            // sentence is left out.
            if (lastLocationTime != null) {
                message += "The submission date was " + format.format(lastLocationTime);
            }
        } catch (NumberFormatException e) {
        }
        long emailRowId = CmdbUtils.addEmail(CMService.this, "technical@vendor.example"
                , "Error sending Eform ", message);

        if (emailRowId != -1) {
            CmdbUtils.addRequest(this, -1L, 0, emailRowId);
        }
    }
    
    
    private boolean sendBinaryForm(String payload, long cmId, String path, @NonNull NetworkType networkType) {

        final byte[] bitMask = new byte[] { (byte) (1 << 7), (byte) (1 << 6), (byte) (1 << 5), (byte) (1 << 4),
                (byte) (1 << 3), (byte) (1 << 2), (byte) (1 << 1), (byte) (1 << 0) };
        if ( thoriumService.isConnected()) {
            try {
                thoriumId = thoriumService.getThoriumId();
            } catch (ThoriumException e) {
                AppLogger.errorWithStackTrace(TAG, "SendForm Error getting thorium id sending binary form: ", e);
            }
            if (thoriumId > 0) {
                try {
                    // Pack the '0'/'1' characters into bytes, most significant bit first
                    int nBytes = payload.length() / 8;
                    if (payload.length() % 8 != 0) {
                        nBytes++;
                    }
                    byte[] bytes = new byte[nBytes];
                    for (int b = 0; b < nBytes; b++) {
                        bytes[b] = 0;
                        for (int i = 0; i < 8; i++) {
                            if (b * 8 + i < payload.length()) {
                                if (payload.charAt(b * 8 + i) == '1') {
                                    bytes[b] |= bitMask[i];
                                }
                            }
                        }
                    }
                    
                    BinaryMessage binaryMsg = new BinaryMessage(BeaconPreferences.getBeaconType(this),
                            networkType);
                    binaryMsg.setBodyBytes(bytes);
                    AppLogger.debug(TAG, "SendForm Sending binary form mSatelliteService.sendBinaryMsg.");

                    thoriumService.connect();
                    if (thoriumService.send(binaryMsg)) {
                        currentForm = null;
                        // Submission rules for the form path run only after the satellite send
                        // succeeded.
                        Rules.executeSubmissionRules(path, getApplicationContext());

                        return true;
                    }
                    AppLogger.debug(TAG, "SendForm Problem sending message for form.");
                } catch (ThoriumException e) {
                    AppLogger.debug(TAG, "SendForm Problem sending message for form." + e);
                }
            }
        }else {
            CmdbUtils.addTypeFlag(this, this.cmId, currentRequestType);
        }
        return false;
    }
    
    /**
     * On disconnect, flags the request with the cmId field.
     */
    private boolean sendBytes(byte[] bytes, @NonNull NetworkType networkType) {
        if (thoriumService.isConnected()) {
            try {
                thoriumId = thoriumService.getThoriumId();
            } catch (ThoriumException e) {
                AppLogger.errorWithStackTrace(TAG, "SendForm Error getting thorium id sending binary form: ", e);
            }

            if (thoriumId > 0) {
                try {
                    BinaryMessage binaryMsg = new BinaryMessage(BeaconPreferences.getBeaconType(this),
                            networkType);
                    binaryMsg.setBodyBytes(bytes);
                    AppLogger.debug(TAG, "SendForm vanuatu");

                    thoriumService.connect();
                    if (thoriumService.send(binaryMsg)) {
                        currentForm = null;
                        return true;
                    }
                    AppLogger.debug(TAG, "SendForm Problem sending message for form.");
                } catch (ThoriumException e) {
                    AppLogger.debug(TAG, "SendForm Problem sending message for form." + e);
                }
            }
        } else {
            CmdbUtils.addTypeFlag(this, cmId, currentRequestType);
        }
        return false;
        
    }
    
    /**
     * Only the low 16 bits of currentRequestType are compared. Only value 14 sends a zone file,
     * and any other value returns false.
     */
    private boolean handleMaskZone(String path, String fileName, long rowId, NetworkType networkType){

        boolean sent = false;
        AppLogger.debug(TAG, "Mask Zone " + (currentRequestType & 0xffff));
        switch (currentRequestType & 0xffff) {
            case 14:{
                AppLogger.debug(TAG, "Mask Zone ");
                sent = sendZoneFile(path, fileName, rowId, networkType);
            }
                break;
        }
        return sent;
    }
    /**
     * IRIDIUM and CELLULAR both go through the Thorium service. Non-binary content must be zipped,
     * while binary content may go raw. INTERNET sends only when a network is available, and any
     * other type returns false without flagging.
     */
    private boolean sendByTransport(String content, String path, long cmId, String formName,
                                    boolean binary, NetworkType networkType) {

        switch (networkType) {
            case IRIDIUM:
            case CELLULAR:
                boolean connected = thoriumService.isConnected();

                if (connected) {
                    return sendZippedFile(content, path, cmId, !binary, networkType);
                } else {
                    AppLogger.debug(TAG, "Marking request as needs thorium");
                    CmdbUtils.addTypeFlag(this, this.cmId, currentRequestType);
                }
                break;
           
            case INTERNET:
                if (NetworkUtils.isNetworkAvailable(this.getApplicationContext())) {
                    return sendForm(content, path, cmId, formName);
                }
                break;
            default:
                break;
        }
    
        return false;
    }


    private boolean sendTextFile(String content, String path, long cmId, String formName) {
        // On disconnect, flags the request with the cmId field. A missing file returns false.
        if (thoriumService.isConnected()) {
            long ref;
            long rowId = this.cmId;
            File file = new File(path);
            if (file.exists()) {
                File textFile;
                try {
                    textFile = File.createTempFile("FORM", ".txt");
                    textFile.delete();

                    byte[] data = new byte[(int) file.length()];
                    BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
                    in.read(data);
                    in.close();
                    ref = startTransferNamed((short) -1, textFile.getAbsolutePath(), textFile.getName(), null);
                    if (ref != -1) {
                        CmdbUtils.markSentWithRef(this, rowId, ref);
                        CmdbUtils.deleteForm(this, cmId);
                        currentForm = null;
                        return true;
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            AppLogger.debug(TAG, "Marking request as needs thorium");
            CmdbUtils.addTypeFlag(this, this.cmId, currentRequestType);
        }
        return false;
    }

    private static final int DEFAULT_LIMIT = 30;


    /**
     * The file name must contain at least one "_", otherwise array[array.length - 2] throws. For
     * example, path ".../a_b_c.xml", fileName "X" and client "7" give "a_X_b_c_7.ext_". The
     * trailing "_" comes from the join loop.
     */
    private String buildFileName(final String filePath, final String fileName, final String extension) {

        // An empty stored Thorium id falls back to fallbackSuffix.
        String client = adminSettings.getThoriumId("0");
        final String name = new File(filePath).getName();
        String finalName = "";
        if (fileName != null) {
            String array[] = name.split("_");
            finalName = fileName + "_" + array[array.length - 2];
            array[array.length - 2] = finalName;
            finalName = "";
            for (int i = 0; i < array.length; i++) {
                finalName += array[i] + "_";
            }
        } else {
            finalName = name;
        }
        // Only ".xml" is replaced, so a name without it keeps its extension and gets no client id.
        return finalName.replace(".xml", "_" + (client.isEmpty() ? fallbackSuffix : client) + "." + extension);
    }

    /**
     * Prepares Handler Message for sending an Alert to Thorium. Updates the Database with the
     * Location and Date Time, then builds a AlertFreeFormMessage and sends it to Thorium.
     *
     * @param cmId
     *            The id associated with the Alert.
     *
     */
    private boolean processAndSendAlert(long cmId, @NonNull NetworkType type) {
        // Set once a missing location has been written to the database. The cursor is then
        // re-queried so the packet is built from the updated row, not the stale one.
        boolean isPacketLocationDiff = false;
        Cursor cursor = null;
        try {
            cursor = CmdbUtils.getAlert(this, cmId);
            if (cursor != null && cursor.moveToFirst()) {
                // Only an alert with exactly one matching row gets its location filled in.
                if (cursor.getCount() == 1) {
                    // Get LOCATION and DATE_SENT_TO_SATELLITE fields from database.
                    // We need to insert these into the AlertFreeFormMessage.
                    long clientId = cursor.getLong(cursor.getColumnIndex("CLIENT_ID"));
                    int messageType = cursor.getInt(cursor.getColumnIndex("MESSAGE_TYPE"));

                    String lat = cursor.getString(cursor.getColumnIndex("LATITUDE"));
                    String lng = cursor.getString(cursor.getColumnIndex("LONGITUDE"));

                    AppLogger.debug(TAG, "lat in CMService.processAndSendAlert(): " + lat);

                    // A row with an empty or null latitude or longitude takes the last known
                    // vessel location before sending.
                    if (lat == null || lat.equals("") || lng == null || lng.equals("")) {
                        VesselLocation location = LocationDao.getLatestLocation(this);
                        if (location != null) {
                            Alert cmAlert = AlertDb.getAlertByClientId(this, clientId);

                            Long clAlertId = null;
                            Long clAlertMsgId = null;

                            // Store the Location and Date/Time in the CmdbUtils and AlertDb databases.
                            if (cmAlert != null) {

                                // Type 0 updates the alert itself. Types 1 and 2 update the
                                // related alert. Any other type only updates the CmdbUtils row
                                // below.
                                if (messageType == 0) {
                                    AlertDb.updateMessageLocation(CMService.this, cmAlert.getRowId(), location);

                                    clAlertId = cmAlert.getClientId();
                                    clAlertMsgId = cmAlert.getCmId();

                                } else if (messageType == 1 || messageType == 2) {
                                    Alert clAlert = AlertDb.getAlertByStartRef(this, cmAlert.getRowId().longValue());
                                    if (clAlert != null) {
                                        AlertDb.updateAlertLocation(CMService.this, clAlert.getRowId(), location);
                                        clAlertId = clAlert.getClientId();
                                        clAlertMsgId = clAlert.getCmId();
                                    }
                                }
                            }
                            CmdbUtils.setSatelliteFix(CMService.this, cmId, location);

                            // Now notify the Services Client that the Alert has been received and Location and Date Time updated
                            // in the database.
                            if (clAlertId != null && clAlertMsgId != null) {
                                // Send the response information to the normal client.
                                Messenger replyTo = null;
                                // The normal client is preferred; the home client is used only
                                // when no normal client is bound.
                                if (clientType128Messenger != null) {
                                    replyTo = clientType128Messenger;
                                } else if (fallbackMessenger != null) {
                                    replyTo = fallbackMessenger;
                                }

                                if (replyTo != null) {
                                    Message msg = Message.obtain(null, 2);

                                    Bundle bundle = new Bundle();
                                    bundle.putLong("key_client_id", clAlertId);
                                    bundle.putLong("key_cm_id", clAlertMsgId);
                                    bundle.putInt("key_request_status", 0);
                                    bundle.putInt("key_request_type", 18);

                                    msg.setData(bundle);
                                    try {
                                        replyTo.send(msg);
                                    } catch (RemoteException e) {
                                        AppLogger.debug(TAG, "Error sending Alert: " + e);
                                    }

                                } else {
                                    AppLogger.debug(TAG, "Error updating Alert status with client; client was null");
                                }
                            }

                            isPacketLocationDiff = true;
                        } else {
                            AppLogger.debug(TAG, "Error adding location and date/time to Alert; location was null");
                        }
                    }
                }
            }

            if (isPacketLocationDiff) {
                // Closes the old cursor before replacing it so it is not leaked.
                cursor.close();
                cursor = CmdbUtils.getAlert(this, cmId);
            }

            if (cursor == null) {
                // Couldn't find message!?
                AppLogger.debug(TAG, "Can't find Alert " + cmId + " Cursor is null");
                return false;
            }

            // moveToFirst must succeed before any column is read.
            if (!cursor.moveToFirst() || cursor.getCount() != 1) {
                // Couldn't find message!?
                AppLogger.debug(TAG, "Can't find Alert " + cmId + " Count = " + cursor.getCount());
                return false;
            }

            // Get all relevant fields from database.
            // We need to insert these into the AlertFreeFormMessage.

            short clientID = cursor.getShort(cursor.getColumnIndex("CLIENT_ID"));
            String lat = cursor.getString(cursor.getColumnIndex("LATITUDE"));
            String lng = cursor.getString(cursor.getColumnIndex("LONGITUDE"));
            // Missing coordinates are sent as 0 so Double.parseDouble does not fail on null or "".
            String defaultValue = "0";
            if (lat == null || lat.equals("")) {
                lat = defaultValue;
            }

            if (lng == null || lng.equals("")) {
                lng = defaultValue;
            }

            short sequence = cursor.getShort(cursor.getColumnIndex("SEQUENCE"));
            short packetCount = cursor.getShort(cursor.getColumnIndex("TOTAL_PACKETS"));
            long dateSentToSat = cursor.getLong(cursor.getColumnIndex("DATE_SENT_TO_SATELLITE"));

            String message = CmdbUtils.getRequestMessage(this, this.cmId);

            // Alerts are split into 1500-character packets and sequence is 1-based. For example,
            // sequence 2 of a 2000-character text sends characters 1500 to 1999. A sequence whose
            // start lies past the text end makes substring throw.
            int startIndex = (sequence - 1) * 1500;
            int endIndex = Math.min(startIndex + 1500, message.length());

            FreeFormMessage ffm = new AlertFreeFormMessage(clientID, sequence, packetCount, Double.parseDouble(lat), Double.parseDouble(lng), dateSentToSat, message.substring(startIndex, endIndex));

            BinaryMessage cm = new BinaryMessage(BeaconPreferences.getBeaconType(this), type);
            cm.setBodyBytes(ffm.getBytes());

            AppLogger.debug(TAG, "toString() message: " + ffm.toString());
            // Hex dump of the payload for the log only; it does not affect what is sent.
            StringBuilder sb = new StringBuilder();
            for (byte b : cm.getPayloadBytes()) {
                sb.append(String.format("%02x", b));
            }
            AppLogger.debug(TAG, "message: " + sb.toString());

            try {
                // Must run before send so the service has a live connection.
                thoriumService.connect();

                // A false result from send falls through to the finally block and returns false.
                if (thoriumService.send(cm)) {
                    cursor.close();
                    return true;
                }
            } catch (ThoriumException e) {
                AppLogger.debug(TAG, "Error sending message: " + e);
                return false;
            }

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * The failure response carries status 2 and is sent after FailedSubmissionAlertDelay
     * milliseconds. It is sent at once if the property is absent, and a non-numeric value throws.
     */
    private void handleFormFailure(long uploadRequestId, String formName) {
        CmdbUtils.markFailedWithMessage(CMService.this, cmId, "Problem with processing file for form.");
        CmdbUtils.deleteForm(CMService.this, uploadRequestId);

        // Send the response information to the home client.
        Bundle bundle = new Bundle();
        bundle.putInt("key_request_status", 2);
        bundle.putLong("key_cm_id", cmId);
        bundle.putLong("key_client_id", clientId);
        // The current ids are copied into the bundle here, before clearCurrentRequest resets them.
        bundle.putInt("key_request_type", currentRequestType);
        bundle.putString("key_request_message", formName);

        String failedSubmissionAlertDelayString = FormConfig.loadFormConfig().getProperty("FailedSubmissionAlertDelay");
        long failedSubmissionAlertDelay = 0;
        if (failedSubmissionAlertDelayString != null) {
            failedSubmissionAlertDelay = Long.parseLong(failedSubmissionAlertDelayString);
        }

        AppLogger.debug(TAG, "Form submission failed.");
        Timer timer = new Timer();
        ResponseSendTask task = new ResponseSendTask(CMService.this, bundle);
        timer.schedule(task, failedSubmissionAlertDelay);

        clearCurrentRequest();
    }

    /**
     * Returns true only when a transfer id other than -1 was obtained and recorded against the
     * request.
     */
    private boolean sendFile(long cmRequestId, long uploadRequestId, @NonNull NetworkType type) {
        // Get details of the xml file to send.
        Cursor fileCursor = CmdbUtils.getFile(this, uploadRequestId);

        long transferId = -1;
        if (fileCursor != null && fileCursor.moveToFirst()) {
            if (fileCursor.getCount() == 1) {
                CmFile f = CmFile.fromCursor(fileCursor);
                String name = f.getPath();
                String newName = f.getName();
                short channelId = f.getBackendRequestId();
                AppLogger.debug(TAG, "Sending file to thorium: " + f.toString());

                // A non-empty new name sends the file under that name; otherwise it keeps its own
                // name.
                if ((newName != null) && (!newName.isEmpty())) {
                    transferId = startTransferNamed(channelId, name, newName, type);
                } else {
                    transferId = startTransferForFile(channelId, name, type);
                }
                if (transferId != -1) {
                    // Stores the transfer id before the upload is marked started, so a started
                    // upload always has its transfer id.
                    CmdbUtils.markSentWithRef(this, cmRequestId, transferId);
                    CmdbUtils.deleteFile(this, uploadRequestId);
                    fileCursor.close();
                    return true;
                }
            }
        }
        if (fileCursor != null) {
            fileCursor.close();
        }

        return false;
    }

    /**
     * Returns false when the file row is missing, the file is gone, no network is available, or
     * the upload fails.
     */
    private boolean sendFileToInternet(long cmId, long uploadRequestId, int type) {

        AppLogger.debug(TAG, "Send file to internet: " + cmId + " " + uploadRequestId);
        Cursor cursor = CmdbUtils.getFile(this, uploadRequestId);
        try {

            if (cursor == null || !cursor.moveToFirst() || cursor.getCount() != 1) {
                AppLogger.debug(TAG, "Can't find file in DB.");
                return false;
            }
            String filename = cursor.getString(cursor.getColumnIndex("PATH"));
            String newName = cursor.getString(cursor.getColumnIndex("NAME"));
            File f = new File(filename);
            // A request whose file has disappeared is deleted, so it is not retried.
            if (!f.exists()) {
                // Remove this from the database if the file no longer exists.
                CmdbUtils.deleteRequest(this, cmId);
                return false;
            }

            if (!NetworkUtils.isNetworkAvailable(this)) {
                return false;
            }

            boolean result = false;
            // Type 17 (form attachments) goes through the attachment upload and does not use the
            // stored name or file type.
            if (type == 17) {
                result = ThoriumClient.uploadAttachment(this, getTransferIdString(), f);
            } else {
                int fileType = cursor.getInt(cursor.getColumnIndex("TYPE"));
                result = ThoriumClient.uploadFile(this, getTransferIdString(), newName, f, fileType);
            }
            if (result) {
                // Get the filename without the path.
                String files[] = filename.split("/");
                String name = files[files.length - 1];
                // A successfully uploaded Report_*.zip also purges the local logs.
                if (name.startsWith("Report_") && name.endsWith(".zip")) {
                    AppLogger.debug(TAG, "Purging log files...");
                    AppLogger.deleteOldLogs();
                }
                // The local file is removed only after a successful upload.
                ZipFileUtils.deleteFileOrDirectory(f);
                return true;
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    private void reportFormProcessingError(String formPath, FormProcessingException e) {
        // Crashlytics is used only when the crashLogging resource is true and Fabric.isInitialized() returns
        // true.
        if (getResources().getBoolean(com.belvaren_marlin.R.bool.crashLogging) && io.fabric.sdk.android.Fabric.isInitialized()) {
            Crashlytics.logException(e);
        }
        // The pattern ends in a newline, so the date line is followed by a blank line in the email
        // body.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm z\n", Locale.ENGLISH);
        String formName = new File(formPath).getName();
        final String dateString = sdf.format(new Date());
        final StringBuilder builder = new StringBuilder();
        builder.append("There was a problem processing a form with ");
        builder.append(formName);
        builder.append("\n");
        builder.append(dateString);
        builder.append("\n\n");
        builder.append(e);

        long id = CmdbUtils.addEmail(this, "support@company.example", "Error processing form", builder.toString());
        // The email is queued only when the insert returned a row id.
        if (id != -1) {
            CmdbUtils.addRequest(this, -1L, 0, id);
        }
    }

    /**
     * Passes an e-mail to the client; if no client took it, stores it in the database for later sending.
     */
    private void sendArgosLocations(FullMessage fullMessage) {

        EmailMessage message = new EmailMessage();
        message.setBody(fullMessage.getBody());
        message.setSubject(fullMessage.getSubject());
        message.setFrom(fullMessage.getHeader());
        message.setDate(fullMessage.getTimestamp());

        if (fullMessage.getText() != null) {
            String[] tokens = fullMessage.getText().trim().split(",");
            for (String token : tokens) {
                message.addTo(token);
            }
        }

        if (fullMessage.getSender() != null) {
            String[] tokens = fullMessage.getSender().trim().split(",");
            for (String token : tokens) {
                message.addCc(token);
            }
        }

        boolean success = false;
        Bundle data = message.toBundle();

        // Only a send through clientType1Messenger sets success. The home-client path leaves it false,
        // so that email is still stored and queued below.
        if (clientType1Messenger != null) {
            Message msg = Message.obtain(null, 5);
            msg.setData(data);
            // Try sending the email to the client.
            try {
                clientType1Messenger.send(msg);
                success = true;
            } catch (RemoteException e) {
                AppLogger.debug(TAG, "RemoteException sending email to client: " + e);
            }
        } else if (fallbackMessenger != null) {
            Message msg = Message.obtain(null, 5);
            msg.setData(data);
            // There is no normal client, so try sending it through the home client.
            try {
                fallbackMessenger.send(msg);
            } catch (RemoteException e) {
                AppLogger.debug(TAG, "RemoteException sending email to home client: " + e);
            }
        }

        if (!success) {
            long messageId = CmdbUtils.addEmail(CMService.this, data);

            if (messageId != -1) {
                CmdbUtils.addTask(CMService.this, 0, messageId);

                // After queueing, refreshes the notification and weather data from the pending
                // counts.
                showNotification(CmdbUtils.countTasksTypeZero(this));
                refreshWeatherData(CmdbUtils.countTasksTypeOne(this));
            }

        }
    }

    /**
     * Rebuilds a text from "<PIECE:n>...</PIECE>" parts, with n 1-based, in order of n rather than
     * order of arrival. Pieces outside 1..count are ignored, missing ones are skipped, and a
     * repeated n keeps the last one. For example, count 2 and
     * "<PIECE:2>b</PIECE><PIECE:1>a</PIECE>" give "ab".
     */
    private String reassemblePieces(String message, int count) {

        String array[] = new String[count];

        // DOTALL lets a piece span lines, and the lazy match stops each piece at its first closing
        // tag.
        Pattern ePattern = Pattern.compile("<PIECE:(\\d+)>(.*?)</PIECE>", Pattern.DOTALL);
        Matcher eMatcher = ePattern.matcher(message);
        while (eMatcher.find()) {
            int i = Integer.parseInt(eMatcher.group(1));
            if (i > 0 && i <= count) {
                array[i - 1] = eMatcher.group(2);
            }
        }

        StringBuilder sb = new StringBuilder();
        for (String s : array) {
            if (s != null) {
                sb.append(s);
            }
        }

        return sb.toString();
    }

    /**
     * Processes messages from Thorium containing binary data.
     *
     * @param message
     *
     */
    private void handleFreeFormMessage(CommandMessage message, @NonNull NetworkType type) {

        // A payload that does not parse gives null and the message is dropped.
        FreeFormMessage ffm = FreeFormMessage.parse(getApplicationContext(), message.getPayloadBytes());

        if (ffm != null) {
            AppLogger.debug(TAG, "Received FFM: " + ffm.getType());

            switch (ffm.getType()) {
                case 11: // form web service ack
                    // Each case casts to the subclass the parser returns for that type; a
                    // different class throws ClassCastException.
                    RestAckMessage sam = (RestAckMessage) ffm;
                    AppLogger.debug(TAG, "FREE_FORM_TYPE_FORM_WEB_SERVICE_ACK " + sam.toString());
                    handleTransferAck(sam.getTransferId(), sam);
                    break;
                case 4: // file start
                    AppLogger.debug(TAG, "FREE_FORM_TYPE_FILE_START");
                    ExtendedDataMessage xdm = (ExtendedDataMessage) ffm;
                    handleFileStart(xdm, type);
                    break;
                case 5: // file data
                    AppLogger.debug(TAG, "FREE_FORM_TYPE_FILE_DATA");
                    handleTransferData((DataMessage) ffm);
                    break;
                case 6: // file ack
                    AppLogger.debug(TAG, "FREE_FORM_TYPE_FILE_ACK");
                    // The file ack is rebuilt from the raw buffer instead of being cast.
                    ChannelStatusMessage sdm = new ChannelStatusMessage(ffm.getBuffer().array());
                    handleTransferAck(sdm.getChannel(), sdm);
                    break;
                case 72: // Mauritania ack
                    ForecastMessage fcm = (ForecastMessage) ffm;
                    AppLogger.debug(TAG, "FREE_FORM_TYPE_MAURITANIA_ACK " + fcm.toString() + " " + fcm.getName());
                    // Forecast acks carry no request id, so -1 is passed.
                    handleTransferAck((short) -1, fcm);
                    break;
                case 1: // admin command
                    AppLogger.debug(TAG, "FREE_FORM_TYPE_ADMIN_COMMAND");
                    TextResponseMessage trm = (TextResponseMessage) ffm;
                    AdminResultListener adminResultListener = new AdminResultListener(trm.getRequestId(), trm.getCommand());
                    AppLogger.debug(TAG, "Received Admin Command: " + trm.getCommand() + " for requestId: " + trm.getRequestId() + " Type " + trm.getType() + "mArgs " + trm.getArgs());
                    // Command values not listed here are ignored and no result is reported.
                    switch (trm.getCommand()) {
                        case 0:
                            String filename;
                            // Any argument other than "formconfig" selects the TCP/IP config file.
                            if (trm.getArgs().equals("formconfig")) {
                                filename = "formconfig.properties";
                            } else {
                                filename = "tcpipconfig.properties";
                            }

                            AppLogger.debug(TAG, "Run Command for retrieving config files");
                            File f = new File(Collect.FORMS_PATH, filename);
                            // When the file is missing nothing is sent, so the listener is never
                            // called.
                            if (f.exists()) {
                                MmRequests.sendConfigFile(this, filename, adminResultListener, trm.getRequestId(), trm.getArgs().equals("formconfig"));
                            } else {
                                AppLogger.error(TAG, filename + " does not exist!");
                            }
                            break;
                        case 1:
                            // Other arguments to command 1 do nothing.
                            if (trm.getArgs().equals("RunDiagnostics")) {
                                AppLogger.debug(TAG, "Run Diagnostics");
                                MmRequests.runDiagnostics(this, adminResultListener, trm.getRequestId(), true);
                            } else if (trm.getArgs().equals("RunDiagnosticsLight")) {
                                AppLogger.debug(TAG, "Run LIGHT Diagnostics");
                                MmRequests.runDiagnostics(this, adminResultListener, trm.getRequestId(), false);
                            }
                            break;
                        case 2:
                            MmRequests.runDbReport(CMService.this, adminResultListener, trm.getRequestId());
                            break;
                        case 3:
                            MmRequests.getTcpipConfigByIp(CMService.this, adminResultListener, trm.getRequestId());
                            break;
                        case 4:
                            MmRequests.sendCommunicationLogs(CMService.this, adminResultListener, trm.getRequestId());
                            break;
                        // Commands 3 and 6 both send the TCP/IP status.
                        case 6:
                            MmRequests.getTcpipConfigByIp(CMService.this, adminResultListener, trm.getRequestId());
                            break;
                        case 10:
                            MmRequests.clearOutgoingMessages(CMService.this, adminResultListener, trm.getRequestId());
                            break;
                        // The listener does not create a database record for this command.
                        case 11:
                            AppLogger.debug(TAG, "Get crash report request");
                            handleCrashReportRequest(trm, adminResultListener);
                            break;
                        // Same as "RunDiagnosticsLight" under command 1.
                        case 13:
                            AppLogger.debug(TAG, "Run LIGHT Diagnostics");
                            MmRequests.runDiagnostics(this, adminResultListener, trm.getRequestId(), false);
                            break;
                    }
                    break;
                case 7: // file request
                    AppLogger.debug(TAG, "FREE_FORM_TYPE_FILE_REQUEST");
                    StringPairMessage spm = (StringPairMessage) ffm;
                    handleFileRequest(spm.getLabel(), spm.getDescription(), type);
                    break;
                case 2: // file ERS ack
                    AppLogger.debug(TAG, "FREE_FORM_TYPE_FILE_ERS_ACK");
                    SettingsMessage sm = (SettingsMessage) ffm;
                    byte[] result = sm.getPayload();
                    handleErsAck(result);
                    break;
				case -18: // Marlin Weather alert ack
                    AppLogger.debug(TAG, "CMService signalMarlinWeatheralertReceived");
                    break;
				case -69: // Marlin Weather ack
                    if (FormSetting.MARLINWEATHER.isEnabled()) {
                        notificationHelper.showMarlinWeatherNotification();
                    }
                    AppLogger.debug(TAG, "CMService signalMarlinWeatherReceived");
                    // The received flag is set before the broadcast, so receivers can read it.
                    mWeatherDataHelper.setMarlinWeather(true);

                    // Broadcast to the rest of the app that a weather message arrived.
                    final Intent marlinWeatherReceivedIntent = new Intent("action_notification");
                    // Broadcast the event
                    getApplicationContext().sendBroadcast(marlinWeatherReceivedIntent);

                    // Send the response information to the home client.
                    if (fallbackMessenger != null) {
                        Message msg = Message.obtain(null, 8);

                        Bundle bundle = new Bundle();
                        bundle.putInt("key_marlin_weather_received", 1);

                        msg.setData(bundle);
                        try {
                            fallbackMessenger.send(msg);
                        } catch (RemoteException e) {
                            AppLogger.debug(TAG, "RemoteException sending email to client: " + e);
                        }
                    }
                    break;
                case 70: // fish recommendation (Vietnam)
                    AppLogger.debug(TAG, "FREE_FORM_TYPE_FISH_REC_VIETNAM");
                    FishRecommendationMessage frec = (FishRecommendationMessage)  ffm;
                    // The new-result flag is set even when the record is rejected below.
                    PreferenceUtils.put(this, "FISH_RECOMMENDATIONS_NEW_RESULT_RECEIVED", true);
                    RecommendationRecord record = frec.getRecommendation();

                    final Message response = Message.obtain(null, 18);
                    Bundle data = new Bundle();

                    long fishRecoId;
                    if (record.isValid() && RecommendationStore.isNewest(this, record)) {
                        fishRecoId = RecommendationStore.insert(this, record);
                    } else {
                        // -213 marks a record that was invalid or could not be stored; the mapping
                        // client receives this value instead of a saved id.
                        fishRecoId = -213;
                    }

                    data.putLong("key_fish_reco_id", fishRecoId);
                    try {
                        // The result is only sent when a mapping client is bound; otherwise it is
                        // dropped.
                        if (clientType256Messenger != null) {
                            response.setData(data);
                            clientType256Messenger.send(response);
                        }
                    } catch (RemoteException remoteException) {
                        AppLogger.errorWithStackTrace(TAG, "Error attempting to redraw Mapping polyline: ", remoteException);
                    }
                    break;
            }
        }
    }
    String statusText;

    private void handleCrashReportRequest(TextResponseMessage netMessage, AdminResultListener listener) {
        ArrayList<String> filesPaths = new ArrayList<>();
        if(netMessage.getArgs() != null) {
            // timestamps are given in seconds
            String[] components = netMessage.getArgs().split("\\|");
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
        MmRequests.sendCrashReport(this, filesPaths, listener, netMessage.getRequestId());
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
        notificationHelper.showArgosNotification(record);
    }

    private long startTransferForFile(short reqId, String filePath, NetworkType networkType) {

        // The remote name is the file's base name. Both wrappers send in 1500-byte packets.
        return startTransfer(reqId, filePath, new File(filePath).getName(), /*sendToClient*/ false, networkType);
    }

    private long startTransferNamed(short reqId, String filePath, String fileName, NetworkType networkType) {
        return startTransfer(reqId, filePath, fileName, /*sendToClient*/ false, networkType);
    }

    /**
     * Queues the upload of the file the shore asked for, under the name it gives or else the
     * file's own name.
     */
    private void handleFileRequest(String filePath, String fileName, @NonNull NetworkType networkType) {
        if (TextUtils.isEmpty(fileName)) {
            startTransferForFile((short) -1, filePath, networkType);
        } else {
            startTransferNamed((short) -1, filePath, fileName, networkType);
        }
    }

    /**
     * Add transfer request to DB
     *
     * @param reqId reference id of the request
     * @param filePath file to upload
     * @param fileName remote file name
     * @return the transfer's row id, or -1 if it was not added
     */
    private long startTransfer(short reqId, String filePath, String fileName, boolean sendToClient, NetworkType networkType) {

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

                    double transferSize = (file.length() - 1963) / (double) pktLen;
                    numPackets = (short) ((short) (int) Math.ceil(transferSize) + 1);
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

    private void handleTransferAck(short reqIdOrTransactionId, @Nullable FreeFormMessage message) {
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
                requestCursor = CmdbUtils.getFormRequestByMauritaniaId(this, msisdn);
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
                                transferRequestCursor = CmdbUtils.querySentByRef(this, refId);
                                if (transferRequestCursor == null || !transferRequestCursor.moveToFirst()) {
                                    AppLogger.debug(TAG, "No transferring request found");
                                    if (message != null && message instanceof ForecastMessage) {
                                        // For a Forecast ACK, the request row found by name stands
                                        // in for the completed-by-ref lookup.
                                        transferRequestCursor = requestCursor;
                                    } else if(message != null && message instanceof RestAckMessage) {
                                        transferRequestCursor = CmdbUtils.getRequestsByRef(this, refId);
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
                                        replyTo = clientType1Messenger;
                                        isFormRequest = false;
                                    }
                                    int requestStatus;
                                    String statusMessage;
                                    // The status comes from the REST status code, the Forecast
                                    // header length, or defaults to 1.
                                    if (message instanceof RestAckMessage) {
                                        RestAckMessage restAck = (RestAckMessage) message;
                                        requestStatus = restAck.getStatusCode();
                                        statusMessage = restAck.getErrorMessage();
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
   
   /**
    * Closes the passed cursor in finally on every path. Type 0 rows use alertIndexId as the client
    * id. Other types take the client id of the parent alert and keep -1 if the alert or its parent
    * is missing.
    */
   private void processNextAlertBlock(Cursor cursor, short alertIndexId, FreeFormMessage message) {
      AppLogger.debug(CMService.TAG, "Inside processNextAlertBlock()");

      try {
         if (cursor.moveToFirst()) {
            AppLogger.debug(CMService.TAG, "Found DB entry for Alert: " + alertIndexId);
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
               Alert alert = AlertDb.getMessageByClientId(this, alertIndexId);
               if (alert != null) {
                  Alert parentAlert = AlertDb.getAlertById(this, alert.getStartRefId().longValue());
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
                  CmdbUtils.markCompletedLogged(this, cmId);
                  CmdbUtils.deleteAlert(this, id);
                  long reportTime = 0L;
                  Alert alert;
                  // The report time comes from the message date, falling back to the last stored
                  // location. When neither exists it stays 0 and no time is written.
                  if (message != null && message.getDate() != null) {
                     reportTime = message.getDate().getTime();
                  }
                  else {
                     VesselLocation loc = LocationDao.getLatestLocation(this);
                     if (loc != null) {
                        reportTime = loc.getTimestamp();
                     }
                  }

                  if (reportTime != 0L) {
                     if (type == 0) {
                        AlertDb.setAlertAckDate(this, clientId, Long.valueOf(reportTime));
                     }
                     else {
                        AlertDb.updateMessageAckDate(this, clientId, Long.valueOf(reportTime));
                     }
                  }

                  if (type == 0) {
                     alert = AlertDb.getAlertByClientId(this, clientId);
                  }
                  else {
                     alert = AlertDb.getAlertByClientId(this, clientId);
                  }

                  // Status 0 skips this block and status 1 is finished. For any nonzero status,
                  // PDR reporting is restored once no active alert remains.
                  if (alert != null && alert.getAlertStatus() != 0) {
                     if (alert.getAlertStatus() == 1) {
                        AlertDb.setAlertStatusFour(this, alert.getRowId());
                     }

                     if (DialogUtils.isIxModel() && !AlertDb.hasPendingAlertWithoutMessage(this)) {
                        AppLogger.info(CMService.TAG, "PDR reporting is set to the old version because an alerthas been ended or canceled.");
                        this.restorePdrReporting();
                     }
                  }

                  if (alert != null && alert.isSilent() && (alert.getAlertStatus() == 3 || alert.getAlertStatus() == 4)) {
                     if (PermissionHelper.hasOverlayPermission(this)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(new androidx.appcompat.view.ContextThemeWrapper(this, com.belvaren_marlin.R.style.Theme_clsa));
                        AlertDialog dialog = builder.create();
                        if (dialog != null && dialog.getWindow() != null) {
                           dialog.setCancelable(false);
                           dialog.setCanceledOnTouchOutside(false);
                           dialog.setTitle(this.getString(com.belvaren_marlin.R.string.alert_prompt_alert_successful_title));
                           dialog.setMessage(this.getString(com.belvaren_marlin.R.string.alert_prompt_alert_successful_message));
                           // -1 is the positive button.
                           dialog.setButton(-1, this.getString(com.belvaren_marlin.R.string.alert_text_ok), new NoOpDialogListener(this));
                           DialogUtils.showOverlayDialog(dialog);
                        }
                     }
                     else {
                        AppLogger.warning(CMService.TAG, "No SYSTEM_ALERT permission");
                     }

                     // Type 2 is the default notification sound.
                     MediaPlayer mp = MediaPlayer.create(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                     mp.start();
                  }

                  // Type 18 requests reply with status 5 to clientType128Messenger, or to
                  // fallbackMessenger when that is null. The method returns after the send even if
                  // the send threw.
                  if ((msgType & '\uffff') == 18) {
                     Messenger msgr = this.clientType128Messenger != null ? this.clientType128Messenger : (this.fallbackMessenger != null ? this.fallbackMessenger : null);
                     if (msgr != null) {
                        Bundle data = new Bundle();
                        data.putInt("key_request_status", 5);
                        data.putLong("key_cm_id", cmId);
                        data.putLong("key_client_id", clientId);
                        data.putInt("key_request_type", 18);
                        Message msg = Message.obtain(null, 2);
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
                  if (cursor2 == null || !cursor2.moveToFirst()) {
                     AppLogger.debug(CMService.TAG, "Error retrieving Alert request from DB");
                     return;
                  }

                  Short refId = cursor2.getShort(cursor2.getColumnIndex("REF_ID"));
                  Long alertId = cursor2.getLong(cursor2.getColumnIndex("_ID"));
                  if (refId != null && refId != 0) {
                     CmdbUtils.cancelByRefId(this, refId);
                     CmdbUtils.markPending(this, this.cmId);
                     AlertDb.updateAlertCmIdAndStatus(this, clientId, alertId, 1);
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
            AppLogger.error(CMService.TAG, "No entries in DB for Alert: " + alertIndexId);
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
         Alert alert = AlertDb.getAlertByClientId(this, clientId);
         if (alert != null && alert.getStartRefId() != null) {
            Alert parentAlert = AlertDb.getAlertById(this, alert.getStartRefId().longValue());
            if (parentAlert != null && parentAlert.getAlertStatus() == 2) {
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

      long cmId = SubmissionDao.getClientIdBySequenceNumber(this.getApplicationContext(), sqNum);

      // A result of -1 means no request matches the sequence number.
      if (cmId != -1L) {
         short handle = CmdbUtils.getRefIdByClient(this.getApplicationContext(), cmId);
         Cursor cursor = CmdbUtils.getOutgoingTransfers(this, handle);
         AppLogger.debug(CMService.TAG, "Found DB entry for transfer: " + handle + " client: " + cmId);
         if (cursor != null) {
            try {
               if (cursor.moveToFirst()) {
                  AppLogger.debug(CMService.TAG, "Found DB entry for transfer: " + handle);
                  long transferRowId = cursor.getLong(cursor.getColumnIndex("_ID"));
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
                     AppLogger.debug(CMService.TAG, "Transfer complete: " + handle);
                     if (this.openFiles.containsKey(handle)) {
                        try {
                           RandomAccessFile raf = this.openFiles.get(handle);
                           raf.close();
                        }
                        catch (IOException ignored) {
                        }

                        this.openFiles.remove(handle);
                     }

                     Cursor cursor2 = CmdbUtils.querySentByRef(this, handle);
                     if (cursor2 != null) {
                        try {
                           if (cursor2.moveToFirst()) {
                              long requestRowId = cursor2.getLong(cursor2.getColumnIndex("_ID"));
                              long clientId = cursor2.getLong(cursor2.getColumnIndex("CLIENT_ID"));
                              int type = cursor2.getInt(cursor2.getColumnIndex("TYPE"));
                              // ACK is tested before NAK, so a reply containing both counts as
                              // ACK.
                              if (msg.contains("ACK")) {
                                 CmdbUtils.markCompletedLogged(this, requestRowId);
                                 requestStatus = 1;
                                 AppLogger.debug(CMService.TAG, "NEAFC return status: ACK");
                              }
                              else if (msg.contains("NAK")) {
                                 CmdbUtils.markFailedWithMessage(this, requestRowId, "Return status from NEAFC is NAK");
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
                                 data.putLong("key_cm_id", requestRowId);
                                 data.putLong("key_client_id", clientId);
                                 Message message = Message.obtain(null, 2);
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
                     CmdbUtils.updateTransferProgress(this, transferRowId, packetsReceived, 0, packetsReceived, 0);
                     CmdbUtils.addRequest(this, -1L, -2, handle);
                  }
               }
               else {
                  AppLogger.error(CMService.TAG, "No entries in DB for transfer: " + handle);
               }
            }
            finally {
               cursor.close();
            }

            return;
         }

         AppLogger.error(CMService.TAG, "Null cursor for transfer: " + handle);
      }
      else {
         AppLogger.error(CMService.TAG, "No entries in DB for request: " + cmId);
      }

   }

   /**
    * Looks up the transfer by its row id. It only advances when the status is 5, marking the
    * block with status 6 and scheduling a -2 message with no delay.
    */
   private void processNextTransferBlock(int transferRowId) {
      Cursor cursor = CmdbUtils.getTransfer(this, transferRowId);
      if (cursor != null) {
         try {
            if (cursor.moveToFirst()) {
               long transferCmId = cursor.getLong(cursor.getColumnIndex("_ID"));
               int currentBlock = cursor.getInt(cursor.getColumnIndex("CURRENT_BLOCK"));
               int currentBlockStatus = cursor.getInt(cursor.getColumnIndex("CURRENT_BLOCK_STATUS"));
               if (currentBlockStatus == 5) {
                  CmdbUtils.updateTransferProgress(this, transferCmId, currentBlock, 0, currentBlock, 6);
                  CmdbUtils.addRequest(this, 0L, -2, transferCmId);
               }
            }
         }
         finally {
            cursor.close();
         }
      }

   }

   private void handleFileStart(ExtendedDataMessage startMsg, NetworkType networkType) {
      AppLogger.debug(CMService.TAG, "Received START packet: " + startMsg.getFileName() + " " + startMsg.getMessageId() + " " + startMsg.getTransferId() + " " + startMsg.getPacketCount() + " " + startMsg.getFileSize() + " " + startMsg.getDataLength());
      Cursor cursor = null;

      try {
         cursor = CmdbUtils.getIncomingTransfers(this, startMsg.getTransferId());
         // An existing row means this START was seen before. When an ACK is requested, the ACK is
         // resent and the transfer is reset to block 1, keeping BYTES_RECEIVED.
         if (cursor != null && cursor.moveToFirst()) {
            AppLogger.debug(CMService.TAG, "Transfer already exists!");
            if (startMsg.isAckRequested()) {
               AppLogger.debug(CMService.TAG, "ACK requested.");
               CmdbUtils.addRequest(this, 0L, getAckStatus(networkType), startMsg.getTransferId());
               int bytesReceived = cursor.getInt(cursor.getColumnIndex("BYTES_RECEIVED"));
               CmdbUtils.updateTransferProgress(this, startMsg.getTransferId(), 1, bytesReceived, 1, 0);
            }
         }
         else {
            AppLogger.debug(CMService.TAG, "New transfer");
            File destDir = this.getExternalFilesDir(null);
            File destFile = new File(destDir, startMsg.getFileName());
            // A name that starts with the separator is rejected before the containment check. On
            // rejection the error is only logged: no ACK is scheduled and no transfer row is
            // created.
            if (startMsg.getFileName().startsWith(File.separator) || !isInsideFolder(destDir, destFile)) {
               AppLogger.error(CMService.TAG, "Bad file in received transfer: " + startMsg.getTransferId() + " " + startMsg.getFileName());
            }
            else {
               if (startMsg.getPacketCount() == 1) {
                  AppLogger.debug(CMService.TAG, "Single packet file.");
                  // A repeated single-packet START for a file already on disk at the expected size
                  // is ACKed again without rewriting the file.
                  if (destFile.exists() && destFile.length() == startMsg.getFileSize()) {
                     AppLogger.debug(CMService.TAG, "File exists and is correct size.  Sending ACK.");
                     CmdbUtils.addRequest(this, 0L, getAckStatus(networkType), startMsg.getTransferId());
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
                        CmdbUtils.addRequest(this, 0L, getAckStatus(networkType), startMsg.getTransferId());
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
                        CmdbUtils.updateTransferProgress(this, transferId, 1, startMsg.getDataLength(), 1, 0);
                        CmdbUtils.addRequest(this, 0L, getAckStatus(networkType), startMsg.getTransferId());
                     }
                  }
                  else {
                     AppLogger.debug(CMService.TAG, "Creating temp file for reception.");

                     try {
                        File tempFile = File.createTempFile("RECEIVED_", null);
                        AppLogger.debug(CMService.TAG, "Writing transfer " + startMsg.getTransferId() + " to " + tempFile.getAbsolutePath());
                        raf = new RandomAccessFile(tempFile, "rw");
                        this.mReadFileHandles.put(startMsg.getTransferId(), raf);
                        raf.write(startMsg.getData());
                        // A result of -1 means the row was not inserted. In that case no ACK is
                        // sent and queued packets stay in place.
                        long transferId = CmdbUtils.addTransfer(this, tempFile.getAbsolutePath(), destFile.getAbsolutePath(), true, startMsg.getTransferId(), startMsg.getFileType(), startMsg.getPacketCount(), startMsg.getDataLength(), startMsg.getFileSize(), networkType);
                        if (transferId != -1L) {
                           if (startMsg.isAckRequested()) {
                              AppLogger.debug(CMService.TAG, "ACK requested.  Sending ACK.");
                              CmdbUtils.updateTransferProgress(this, transferId, 1, startMsg.getDataLength(), 1, 0);
                              CmdbUtils.addRequest(this, 0L, getAckStatus(networkType), startMsg.getTransferId());
                           }
                           else {
                              AppLogger.debug(CMService.TAG, "Updating transfer DB.");
                              // This differs from the ACK branch only in the last two
                              // updateTransfer arguments, 0 and 1 instead of 1 and 0.
                              CmdbUtils.updateTransferProgress(this, transferId, 1, startMsg.getDataLength(), 0, 1);
                           }

                           // Data packets that arrive before their START are queued by transfer
                           // id. They are replayed only once the transfer row exists, then deleted
                           // so they are never replayed twice.
                           ArrayList<DataMessage> dataMessages = CmdbUtils.getPacketsByTransfer(this, startMsg.getTransferId());
                           if (dataMessages != null && dataMessages.size() > 0) {
                              for (DataMessage message : dataMessages) {
                                 this.handleTransferData(message);
                              }

                              CmdbUtils.deletePacketsByTransfer(this, startMsg.getTransferId());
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
                com.belvaren.log.AppLogger.debug(TAG, "Received data packet: " + dataMessage.getType() + " " + dataMessage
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
                NetworkType nt = NetworkType.fromId(c.getInt(c.getColumnIndex("CHANNEL_TYPE")));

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
                                getAckStatus(nt), dataMessage.getTransferId());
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
                                    getAckStatus(nt), dataMessage.getTransferId());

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
                                    getAckStatus(nt), dataMessage.getTransferId());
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
                                    getAckStatus(nt), dataMessage.getTransferId());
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
    private void handleFesFile(@NonNull File file) {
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

                if (clientType1Messenger != null) {
                    Message msg = Message.obtain(null, 6);
                    Bundle bundle = new Bundle();
                    bundle.putLong("key_weather_id", weatherId);
                    bundle.putString("key_weather_forecast", weatherForecast);
                    msg.setData(bundle);

                    try {
                        clientType1Messenger.send(msg);
                        // Only delivery to clientType1Messenger counts as sent. A report sent to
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
            handleArgosResponseFile(file);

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
                    // The zip is deleted only once every entry was extracted.
                    file.delete();
                } catch (IOException ioe) {
                    com.belvaren.log.AppLogger.errorWithStackTrace(TAG, "Error unzipping file: " + fileName + " : ", ioe);
                }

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

    private void sendResponse(Messenger messenger, Bundle bundle) {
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

    private boolean sendAdminCommand(short requestId, final int cmd, final String successMessage, final String errorMessage) {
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
            sent = com.belvaren.webservice.ThoriumClient.sendAdminResponse(requestId, cmd, fallbackThoriumId, sendTo,
                    successMessage, errorMessage);
        } catch (JSONException e) {
            sent = false;
            e.printStackTrace();
        }
        return sent;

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
