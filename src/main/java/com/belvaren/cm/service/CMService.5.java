package com.belvaren.cm.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Y;

import app.iridium.model.BaseMessage;
import app.iridium.model.CommandMessage;
import app.iridium.model.FormType;
import app.iridium.model.FullMessage;
import app.iridium.model.MessageBody;
import app.iridium.model.NetworkType;
import app.iridium.api.service.ThoriumService;

import cls.thoriumx.IridiumServiceAPI.IrdSvcOperatingStatus;
import com.belvaren.CrashHandler;
import com.belvaren.argos.model.ArgosSyncAccount;
import com.belvaren.argos.model.ArgosSyncRecord;
import com.belvaren.argos.model.TransmitterRef;
import com.belvaren.cmdb.CmdbUtils;
import com.belvaren.service2.ThoriumXManager;
import com.belvaren.datacounter.AppPreferences;
import com.belvaren.fes.db.FesRepository;
import com.belvaren.log.AppLogger;
import com.belvaren.map.argos.data.ArgosProviderDao;
import com.belvaren.map.argos.util.ArgosSyncException;
import com.belvaren.diagnostics.MmRequests;
import com.belvaren.preferences.DeveloperModePreferences;
import com.belvaren.receiver.DataConsumptionPeriodicCheckingReceiver;
import com.belvaren.receiver.LocationScheduledReceiver;
import com.belvaren.receiver.ThoriumXCheckMailboxPeriodicReceiver;
import com.belvaren.settings.FormSetting;
import com.belvaren.preferences3.RssiSettings;
import com.belvaren.util.AlarmScheduler;
import com.belvaren.util.DemoMode;
import com.belvaren.util.DialogUtils;
import com.belvaren.util.LocationHelper;
import com.belvaren.util.NotificationHelper;

import fr.mellaren.thorium.exception.ThoriumException;
import fr.mellaren.thorium.services.impl.BaseThoriumService;
import fr.mellaren.thorium.services.impl.BluetoothConnection;
import fr.mellaren.thorium.services.impl.MockThoriumService;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CMService extends Service implements Runnable, Handler.Callback, LocationListener
{
    private static final int INVALID_ID = -2;
    static final String TAG;
    private static final String wakeLockTag = "KeepCMServiceWakeLock";
    private static final int retryLimit = 30;
    private static final int MODE_DEFAULT = 4;
    private static final int timeout = 30000;
    private static final String MAC_ADDR_KEY = "cmservice_key_mac_addr";
    @Y
    private static final b.v.a.a.a_2 lock;
    private static final int FLAG_ACTIVE = 1;
	/**
	 * 1000 × 60 × 30 = 1,800,000 ms.
	 */
	private static final long PERIOD_30_MIN_MS 	= 1000 * 60 * 30;
    private FesRepository dbHelper;
    private ThoriumService thoriumService;
    private ServicePreferences connectionManager;
    private AppPreferences adminSettings;
    private com.belvaren.marlinweather.prefs.AppPreferences mWeatherDataHelper;
    private NotificationHelper argosSyncer;
    private RssiSettings mTrackingHelper;
    private DeveloperModePreferences formSettings;
    private ArrayList<Messenger> registeredClients;
    private Messenger clientMessenger;
    private Messenger argosMessenger;
    private PowerManager.WakeLock mWakeLock;
    private Thread mWorkerThread;

    private EventReceiver mStateReceiver;

    /**
     * Written by the worker thread in run() and read from other threads, so it is volatile. It is
     * null until the looper exists and again after onDestroy.
     */
    private volatile Handler handler;

    private boolean downloadInProgress = false;

    private int thoriumId;

    private BluetoothAdapter bluetoothAdapter;

    /**
     * Keyed by a short file id. TreeMap keeps the entries ordered by that id.
     */
    private Map<Short, RandomAccessFile> openFiles;

    private Map<Short, String> mFileNames;

    private Map<Short, RandomAccessFile> mReadFileHandles;

    private long cmId = -1;//id in cm data base of the currently pending request

    String currentFormName;
    private boolean alertPending = false;
    private LocationHelper locationHelper;

    @Override
    public IBinder onBind(Intent intent)
    {
        AppLogger.debug(TAG, "CM service bound");
        // Blocks the binding thread until run() has created the messenger on the worker thread. If
        // interrupted while waiting, the loop exits and the binding gets a null binder.
        while (clientMessenger == null)
        {
            try
            {
                Thread.sleep(200);
            } catch (InterruptedException e)
            {
                break;
            }
        }
        if (clientMessenger != null)
        {
            return clientMessenger.getBinder();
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
        mWeatherDataHelper = new com.belvaren.marlinweather.prefs.AppPreferences(getApplicationContext());
        formSettings = new DeveloperModePreferences(getApplicationContext());
        mTrackingHelper = new RssiSettings(getApplicationContext());

        dbHelper = new FesRepository(getContentResolver());
        argosSyncer = new NotificationHelper(getApplicationContext());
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
        clientMessenger = null;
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
                thoriumId = thoriumService.getTerminalId();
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
        clientMessenger = new Messenger(handler);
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
            AppLogger.debug(TAG, "Sent to: " + sgMessage.getRecipient());
            // weather data
            if (sgMessage.getRecipient().startsWith("weather"))
            {
                processWeatherMessage(sgMessage);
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
                    String t = new String(message.getPayload());
                    AppLogger.info(TAG, "Received alert " + t);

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
    private boolean processArgosSyncAccount(long id, @NonNull NetworkType preferredNetwork)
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
                    String body = syncRequest.formatPair(account.getKey(), account.getLabel());
                    syncRequest.buildRequest(account);

                    // The stored size is the body's character count, not its encoded byte count.
                    ArgosProviderDao.updateSyncRequestSize(this, syncRequest.getId(), body.length());

                    if (preferredNetwork == NetworkType.IRIDIUM) {
                        sendGetTransmitters(body);
                    } else {
                        sendArgosAccount(syncRequest);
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
}
