/*
 * Bridges app code to CMService. The constructor starts the service and a worker thread whose
 * Looper backs the Handler used for replies; bindToService and onServiceConnected lead to
 * registerWithService, which sends code 0 with a reply Messenger and sets connectedToService.
 * Public request methods wrap a numeric code and a Bundle in a Message and pass it to sendMessage,
 * which may start a bind and briefly wait when not yet registered. Replies arrive in handleMessage
 * on the worker thread and go to whichever callback interfaces the constructor's listener object
 * implements. Location is tracked from platform fixes and from service replies, with a five-minute
 * keep-alive while updates are on.
 */
package com.belvaren.cm;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import app.iridium.model.ModemType;
import app.iridium.model.PingInfo;
import app.iridium.model.impl.ChannelCounters;
import app.iridium.model.impl.Event;
import app.iridium.model.impl.NetworkStatus;
import app.iridium.model.impl.PdrPeriod;

import cls.thoriumx.IridiumServiceAPI.IrdSvcReturnCode;

import com.belvaren.argos.model.ArgosSyncAccount;
import com.belvaren.argos.model.ArgosSyncRecord;
import com.belvaren.cm.service.CMService;
import com.belvaren.payload.EmailMessage;
import com.belvaren.payload.FileInfo;
import com.belvaren.payload.FileUrlInfo;
import com.belvaren.payload.RegistrationMessage;
import com.belvaren.payload.WeatherMessage;
import com.belvaren.cmdb.CmdbUtils;
import com.belvaren.contact.model.Alert;
import com.belvaren.log.AppLogger;
import com.belvaren.util.LocationHelper;

import fr.mellaren.thorium.services.impl.MockThoriumService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One object plays four roles: the worker thread's Runnable, the Handler.Callback for replies, the
 * ServiceConnection given to bindService and unbindService, and the LocationListener given to
 * location requests. Every callback therefore reads and writes the same fields.
 */
public class CmServiceClient implements Runnable, Handler.Callback, ServiceConnection, LocationListener {
    /**
     * Reply codes 0 to 3 matched in handleMessage. Outbound requests use bare numbers that share
     * some of these values with different meanings. For example, an outbound 2 is a device connect
     * request, while an inbound 2 carries a request status update.
     */
    public static final int MSG_DEVICE_CONNECTION = 0;
    public static final int MSG_CONNECTION_STATUS = 1;
    public static final int MSG_DEVICE_CONNECT = 2;
    public static final int MSG_DEVICE_STATUS = 3;
    static final String TAG = CmServiceClient.class.getSimpleName();
    /**
     * Posted only to this client's own handler as the keep-alive tick. The negative value keeps it
     * apart from the service reply codes handled in the same switch.
     */
    private static final int MSG_KEEP_ALIVE = -1;
    /**
     * These three hold the platform location: they are seeded in startLocating and overwritten by
     * onLocationChanged. A non-null lastGpsFixTime marks that a position exists, and
     * getLastLocation relies on it. They are volatile because writes and reads can happen on
     * different threads.
     */
    private volatile double longitude;
    private volatile Date lastGpsFixTime;
    private volatile double latitude;
    /**
     * Updated from service status replies with codes 1 and 3, where arg1 of 0 means connected.
     * disconnectDevice clears it after a successful send. startLocating reads it to choose status
     * 2 or 3.
     */
    private boolean thoriumConnected;
    /**
     * Holds a device requested while the client was not registered. onServiceConnected replays it
     * once registration is done. connectToDevice and disconnectDevice clear it.
     */
    volatile BluetoothDevice pendingDevice;
    /**
     * Replaced in the constructor by the application context. It is used for service start, bind,
     * unbind, location services and the database call in formResubmit.
     */
    Context context;
    /**
     * Each callback field is filled by initListeners from the single constructor listener through
     * independent instanceof checks, so one object can fill several fields. mockListener is set
     * only through setMockListener. handleMessage null-checks each field before use, and cleanup
     * nulls all of them.
     */
    @Nullable
    private ServiceCallbacks.ConnectionListener connectionListener;
    @Nullable
    private ServiceCallbacks.TransferListener dataListener;
    @Nullable
    private ServiceCallbacks.IridiumListener argosListener;
    @Nullable
    private ServiceCallbacks.DataListener argosSyncListener;
    @Nullable
    private ServiceCallbacks.StatusListener tritonListener;
    @Nullable
    private ServiceCallbacks.ThoriumListener mockListener;
    /**
     * Becomes true only after registerWithService has sent the register message. Every public
     * request checks it first, and sendMessage re-checks it before sending. disconnect,
     * onServiceDisconnected and setConnected reset it.
     */
    private volatile boolean connectedToService = false;
    /**
     * Set in bindToService and cleared after a successful registration. It is exposed only through
     * isBinding.
     */
    private boolean binding = false;
    /**
     * serviceMessenger wraps the binder received in onServiceConnected. clientMessenger wraps the
     * worker handler and becomes the replyTo of outgoing messages, so replies come back to
     * handleMessage.
     */
    private Messenger serviceMessenger;
    private Messenger clientMessenger;
    /**
     * Created in run on the worker thread and nulled by cleanup. It is null briefly after
     * construction and after cleanup, which is why callers copy or check it first.
     */
    volatile Handler handler;
    /**
     * These four are filled only from service location replies (code 4). locationDate is the fix
     * time reported by the service, and lastLocationTime is the local time the reply arrived. The
     * getters treat a non-null lastLocationTime as "a service location exists".
     */
    private volatile Date locationDate;
    private volatile Date lastLocationTime;
    private volatile double lastLatitude;
    private volatile double lastLongitude;
    /**
     * Holds the repeating task that onServiceConnected schedules when the handler does not exist
     * yet. disconnect cancels both.
     */
    private Timer timer;
    private TimerTask timerTask;

    /**
     * True between startLocating and stopLocationUpdates. The keep-alive tick continues only while
     * it is true, and run sends a first tick if it is already set.
     */
    private volatile boolean locationUpdating = false;
    /**
     * False until the first startLocating after construction or after stopLocationUpdates. It
     * decides whether startLocating seeds the position and clears a pending tick.
     */
    private boolean locationRequested = false;
    private Thread workerThread;

    /**
     * True from bindToService until disconnect. onServiceDisconnected schedules a rebind only
     * while it is true.
     */
    volatile boolean bindRequested = false;

    /**
     * Stays within 0 to 0xfff after the constructor. It is sent as arg1 of the register (code 0)
     * and unregister (code 1) messages.
     */
    private int clientType;

    /**
     * Uses the context itself as the listener, so an Activity or Service that implements the
     * callback interfaces receives replies directly.
     */
    public CmServiceClient(@NonNull Context context, int clientType) {
        this(context, clientType, context);
    }

    /**
     * Drops every callback reference, including mockListener. Replies that arrive afterwards are
     * consumed in handleMessage without reaching any listener.
     */
    private void clearListeners() {
        connectionListener = null;
        dataListener = null;
        argosListener = null;
        argosSyncListener = null;
        tritonListener = null;
        mockListener = null;
    }

    /**
     * Builds the client and starts its worker thread. The caller should later call disconnect to
     * unregister and unbind, then cleanup to stop the thread.
     */
    public CmServiceClient(Context context, int clientType, Object listener) {

        // Any type above 0xfff is replaced by 0. For example, 0x1000 (4096) becomes 0, while
        // 0x0abc is kept.
        if (clientType > 0x0fff) {
            this.clientType = 0x0;
        } else {
            this.clientType = clientType;
        }

        // Runs before the context is replaced, with the original listener object, so callbacks
        // come from the caller's object and not from the application context.
        initListeners(listener);
        // The application context lives as long as the process, so an Activity passed in is not
        // kept by this client.
        this.context = context.getApplicationContext();

        // Asks CMService to start before any bind. bindToService later binds without the
        // auto-create flag, which needs a running service.
        CMService.startCMService(context);
        // The worker thread starts last, so handler is null for a short time after construction.
        // Methods that use handler directly need it to exist.
        workerThread = new Thread(this);
        workerThread.start();
    }

    /**
     * Needs both serviceMessenger and handler to be set; onServiceConnected calls it only when the
     * handler exists. The connected flag, the binding flag and the onConnected callback change
     * only when the send succeeds. A RemoteException is only logged, and the client stays
     * unregistered.
     */
    final void registerWithService() {
        // A new reply Messenger is made on each registration, so it always wraps the current
        // handler.
        clientMessenger = new Messenger(handler);

        // Code 0 registers, with the client type in arg1. The replyTo set below tells the service
        // where to send replies.
        Message msg = Message.obtain(null, 0, clientType, 0x0);
        msg.replyTo = clientMessenger;

        try {
            serviceMessenger.send(msg);
            connectedToService = true;
            binding = false;
            if (connectionListener != null) {
                connectionListener.onConnected();
            }
        } catch (RemoteException e) {
            AppLogger.debug(TAG, "Error sending register: " + e);
        }
    }

    /**
     * Sends code 8, the same code that requestMarlinWeather and the keep-alive tick send. The
     * reply is handled as code 4 in handleMessage. Returns false both when not registered and when
     * sendMessage throws.
     */
    public boolean requestLocation() {
        if (!connectedToService) {
            return false;
        }

        Message msg = Message.obtain(null, 8);
        try {
            sendMessage(msg);
            return true;
        } catch (RemoteException e) {
            return false;
        }
    }

    /**
     * Codes 19 and 20 start and stop comm logging. Each returns true once the message is handed to
     * the service messenger, not when the service confirms.
     */
    public boolean startCommLogging() {
        if (!connectedToService) {
            return false;
        }

        Message msg = Message.obtain(null, 19);
        try {
            sendMessage(msg);
            return true;
        } catch (RemoteException e) {
            AppLogger.debug(TAG, "Error sending start comm loggin: " + e);
            return false;
        }
    }

    public boolean stopCommLogging() {
        if (!connectedToService) {
            return false;
        }

        Message msg = Message.obtain(null, 20);
        try {
            sendMessage(msg);
            return true;
        } catch (RemoteException e) {
            AppLogger.debug(TAG, "Error sending stop comm logging: " + e);
            return false;
        }
    }

    /**
     * Start/continue location updates
     *
     * @param useGps : true if we want to start GPS location updates
     * @return 0 if success, 1 if no provider available, 2 if not connected to Thorium, 3 if both
     */
    public int startLocating(boolean useGps) {
        // Starts at 0. It becomes 1 when no provider is enabled, and the Thorium check below then
        // maps 1 to 3 or 0 to 2.
        int status = 0;

        if (useGps) {
            LocationHelper locMgr = new LocationHelper(context);
            // Both the GPS and network providers must be disabled to report status 1. In that case
            // the seeding below is skipped, but the GPS update request is still made.
            if (!locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                status = 1;
            } else if (!locationRequested) {
                Location lastLocGps = locMgr.getLastLocation(LocationManager.GPS_PROVIDER);
                Location lastLocNw = locMgr.getLastLocation(LocationManager.NETWORK_PROVIDER);

                if (lastLocGps != null) {
                    latitude = lastLocGps.getLatitude();
                    longitude = lastLocGps.getLongitude();
                    lastGpsFixTime = new Date(lastLocGps.getTime());
                } else if (lastLocNw != null) {
                    latitude = lastLocNw.getLatitude();
                    longitude = lastLocNw.getLongitude();
                    lastGpsFixTime = new Date(lastLocNw.getTime());
                }
            }

            // Requested on every call with useGps set: at most one update per 60000 ms (one
            // minute) and no minimum distance, delivered to onLocationChanged.
            locMgr.requestUpdates(LocationManager.GPS_PROVIDER, 60000, 0, this);
        }

        // The pending keep-alive is cleared only on the first request after a stop. The tick sent
        // below then replaces any pending tick with a single 5-minute chain.
        if (!locationRequested && handler != null) {
            handler.removeMessages(MSG_KEEP_ALIVE);
        }
        locationUpdating = true;
        // handler is only created once the worker thread has run; until then run() sends the
        // first tick.
        Handler keepAliveHandler = handler;
        if (keepAliveHandler != null) {
            keepAliveHandler.sendEmptyMessage(MSG_KEEP_ALIVE);
        }
        // Its result is ignored; it returns false when the client is not registered, and
        // startLocating still succeeds.
        requestSendingStatus();

        // Worked cases: no provider and no Thorium gives 3, providers on and no Thorium gives 2,
        // no provider with Thorium gives 1, and useGps false with Thorium gives 0.
        if (!thoriumConnected) {
            if (status == 1) {
                status = 3;
            } else {
                status = 2;
            }
        }

        // Set last, so the seeding and the first-call keep-alive reset above apply only to the
        // first call after stopLocationUpdates.
        locationRequested = true;
        return status;
    }

    public void stopLocationUpdates() {
        // Removes this listener directly through LocationManager, so the GPS requests made via
        // LocationHelper stop delivering to onLocationChanged.
        LocationManager locMgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locMgr.removeUpdates(this);
        // Pending keep-alive ticks are not removed here. The next tick sees locationUpdating false
        // and does not repost, which ends the chain within five minutes. The position fields keep
        // their last values.
        locationUpdating = false;
        locationRequested = false;
    }

    /**
     * Disconnects the client from the service
     */
    public void disconnect() {
        // Cancels the pending-connection timer, unregisters, unbinds and clears the connected
        // flag. It does not stop the worker thread; cleanup does that.
        AppLogger.debug(TAG, "Disconnect. Client type: " + clientType);
        // Cleared first, so the onServiceDisconnected that can follow the unbind does not schedule
        // a rebind.
        bindRequested = false;

        if (timerTask != null) {
            timerTask.cancel();
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (serviceMessenger != null) {
            // Code 1 unregisters this client type. The replyTo lets the service match the
            // Messenger it stored at registration. A send failure is ignored and unbinding still
            // happens.
            Message msg = Message.obtain(null, 1, clientType, 0);
            msg.replyTo = clientMessenger;
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                // Can't unregister if exception
            }
        }

        if (context != null) {
            context.unbindService(this);
        }
        // The onDisconnected callback is not sent here; only onServiceDisconnected sends it.
        connectedToService = false;
    }

    public boolean disconnectDevice() {
        // Cleared even when the client is not registered, so a device queued earlier is not
        // connected after a later registration.
        pendingDevice = null;

        if (!connectedToService) {
            return false;
        }

        // Code 3 disconnects the device. After a successful send the Thorium flag is cleared
        // locally, before any status reply arrives.
        Message msg = Message.obtain(null, 3);
        try {
            sendMessage(msg);
            setConnectedToThorium(false);
            return true;
        } catch (RemoteException e) {
            return false;
        }
    }

    /**
     * Returns false for a null device without touching pendingDevice.
     */
    public boolean connectToDevice(BluetoothDevice device) {
        if (device == null) {
            return false;
        }

        AppLogger.debug(TAG, "Connect to device: " + device.getName() + " - " + device.getAddress());
        if (connectedToService) {
            pendingDevice = null;
            // Code 2 carries the BluetoothDevice itself as Message.obj, not in a Bundle. The reply
            // handler reads a device from obj in the same way.
            Message msg = Message.obtain(null, 2, device);
            try {
                sendMessage(msg);
                return true;
            } catch (RemoteException e) {
                return false;
            }
        } else {
            AppLogger.debug(TAG, "Attempting to connect to device but not connected to service");
            // When not registered, no bind is started here. The device waits until
            // onServiceConnected registers and replays it, and the call still returns false.
            pendingDevice = device;
            return false;
        }
    }

    public boolean requestModemStatus() {
        if (!connectedToService) {
            return false;
        }

        // Code 33 asks for modem status.
        Message msg = Message.obtain(null, 33);
        try {
            sendMessage(msg);
            return true;
        } catch (RemoteException e) {
            return false;
        }
    }

    /**
     * Runs on the worker thread's looper for every reply and every keep-alive tick. Returning
     * false for an unknown code lets Handler fall back to its own handleMessage. Code 18, and code
     * 23 after its listener call, leave the switch with break and continue to the fish
     * recommendation check below it.
     */
    @Override
    public boolean handleMessage(Message message) {

        AppLogger.debug(TAG, "handleMessage: " + message.what);

        switch (message.what) {
            case MSG_KEEP_ALIVE:
                // Periodic request every 5 minutes while location updates are active
                handler.removeMessages(MSG_KEEP_ALIVE);
                if (locationUpdating) {
                    requestMarlinWeather();
                    handler.sendEmptyMessageDelayed(MSG_KEEP_ALIVE, 300000L);
                }
                return true;

            case MSG_DEVICE_CONNECTION:
                if (connectionListener != null) {
                    // arg1 is an event code passed through unchanged. obj is cast to
                    // BluetoothDevice, and a null obj reaches the listener as null.
                    connectionListener.onDeviceEvent(message.arg1, (BluetoothDevice) message.obj);
                }
                return true;

            case MSG_CONNECTION_STATUS:
                // An arg1 of 0 means connected to Thorium, and any other value means not
                // connected. The flag is updated whether or not a listener exists.
                if (message.arg1 == 0) {
                    setConnectedToThorium(true);
                } else {
                    setConnectedToThorium(false);
                }
                if (connectionListener != null) {
                    connectionListener.onBundleEvent(message.arg1, message.arg2, message.getData());
                }
                return true;

            case MSG_DEVICE_CONNECT:
                if (connectionListener != null) {
                    Bundle bundle = message.getData();
                    if (bundle != null) {
                        // Each field uses Bundle defaults when missing: 0 for the numbers and null
                        // for the message text.
                        connectionListener.onRequestUpdated(bundle.getLong("key_client_id"), bundle.getLong("key_cm_id"),
                                bundle.getInt("key_request_status"), bundle.getInt("key_request_code"), bundle.getString("key_request_message"),
                                bundle.getInt("key_request_type"));
                    }
                }
                return true;

            case MSG_DEVICE_STATUS:

                BluetoothDevice device = null;
                int rssi = 0;
                // The Thorium flag is updated before the listener check, as for code 1.
                if (message.arg1 == 0) {
                    setConnectedToThorium(true);
                } else {
                    setConnectedToThorium(false);
                }
                if (connectionListener != null) {

                    Object o = message.obj;
                    if (o != null) {
                        device = (BluetoothDevice) o;
                    }

                    AppLogger.debug(TAG, "Received Status Response: " + message.what + ", " + message.arg1 + ", " + message.arg2);

                    Bundle bdl = message.getData();
                    if (bdl != null) {
                        // Get the RSSI from the bundle that is sent by the service.
                        rssi = bdl.getInt("RSSI_THORIUM_X", 0);
                    }

                    AppLogger.debug(TAG, "Received Status Response: " + message.what + ", " + message.arg1 + ", " + message.arg2 + ", RSSI ThoriumX : " + rssi);

                    if (connectionListener != null) {
                        connectionListener.onThoriumStatusReport(message.arg1, rssi, message.arg2, device);
                    } else {
                        AppLogger.debug(TAG, "Connection listener null");
                    }
                }
                return true;

            // Reply to requestLocation, which sends code 8 (4 stops CMService). Coordinates arrive as strings
            // and may use a comma as the decimal separator.
            case 4:
                // Message.getData creates an empty Bundle when none was set, so this is never
                // null. A missing key_loc_avail reads as false and leads to the "unavailable"
                // callback.
                Bundle bundle = message.getData();
                if (bundle.getBoolean("key_loc_avail")) {
                    String latStr = bundle.getString("key_loc_lat");
                    String lonStr = bundle.getString("key_loc_lon");
                    // For example, "43,61" becomes "43.61" before parsing. Only the stored doubles
                    // use the converted text; the listener below gets the raw strings.
                    latStr = latStr.replace(",", ".");
                    lonStr = lonStr.replace(",", ".");
                    try {
                        lastLatitude = Double.parseDouble(latStr);
                        lastLongitude = Double.parseDouble(lonStr);
                    } catch (NumberFormatException e) {
                        AppLogger.errorWithStackTrace(TAG, "Wrong lat/lon format", e);
                        // Returning here skips the listener call and leaves locationDate and
                        // lastLocationTime as they were.
                        return true;
                    }
                    // The fix time comes from the service's key_loc_date in milliseconds.
                    // lastLocationTime is the local time of arrival and marks that a service
                    // location exists.
                    locationDate = new Date(bundle.getLong("key_loc_date"));
                    lastLocationTime = new Date();

                }

                if (connectionListener != null) {
                    if (bundle.getBoolean("key_loc_avail")) {
                        // Heading, speed, RSSI and the date-check flag are read only for this
                        // callback and not stored. A missing date-check flag defaults to true.
                        connectionListener.onLocationUpdate(true,
                                bundle.getString("key_loc_lat"),
                                bundle.getString("key_loc_lon"),
                                bundle.getInt("key_loc_heading"),
                                bundle.getFloat("key_loc_speed"),
                                new Date(bundle.getLong("key_loc_date")),
                                bundle.getInt("key_thorium_rssi"), bundle.getBoolean("key_loc_system_date_check", true));
                    } else {

                        // When no location is available, the listener gets nulls, zeros and a
                        // date-check flag of true.
                        connectionListener.onLocationUpdate(false,
                                null, null, 0, 0, null, 0, true);
                    }
                }
                return true;

            case 5:
                if (dataListener != null && message.getData() != null) {
                    // Rebuilds the incoming email from the reply bundle through
                    // EmailMessage.readFromBundle.
                    EmailMessage emailMessage = new EmailMessage();
                    emailMessage.readFromBundle(message.getData());
                    dataListener.onEmailReceived(emailMessage);
                }
                return true;

            case 6:
                if (dataListener != null && message.getData() != null) {
                    // A missing id reads as 0 and a missing path as null. Both are passed to
                    // onItemSaved as they are.
                    long timestamp = message.getData().getLong("key_weather_id");
                    String localPath = message.getData().getString("key_weather_forecast");
                    dataListener.onItemSaved(timestamp, localPath);
                }
                return true;

            case 7:
                if (dataListener != null && message.getData() != null) {
                    // The value is passed through unchanged as an int. A missing key gives 0.
                    int sendingOrDownloading = message.getData().getInt("key_sending_or_downloading");
                    dataListener.onProgress(sendingOrDownloading);
                }
                return true;

            case 8:
                if (dataListener != null && message.getData() != null) {
                    // The status int is forwarded as is; a missing key gives 0.
                    int weatherStatus = message.getData().getInt("key_marlin_weather_received");
                    AppLogger.debug(TAG, "CM_RESPONSE_INCOMING_MARLIN_WEATHER_REPORT " + weatherStatus);
                    dataListener.onMarlinWeatherReceived(weatherStatus);
                }
                return true;

            case 10:
                if (dataListener != null && message.getData() != null) {
                    // Passes the file name from the reply, or null if it is missing, to
                    // onPathSelected.
                    String localPath = message.getData().getString("key_file_name");
                    dataListener.onPathSelected(localPath);
                }
                return true;

            case 11:
                if (argosListener != null && message.getData() != null) {
                    Bundle params = message.getData();
                    // IrdSvcReturnCode comes from another library, so the bundle needs that
                    // class's loader before getParcelable can unmarshal it. A missing key gives
                    // null to the listener.
                    params.setClassLoader(IrdSvcReturnCode.class.getClassLoader());
                    IrdSvcReturnCode mailboxCheckStatus = params.getParcelable("key_mailbox_check_status");
                    argosListener.onMailboxCheckStatus(mailboxCheckStatus);
                }
                return true;

            case 12:
                if (argosListener != null && message.getData() != null) {
                    Bundle params = message.getData();
                    // Same class-loader step as code 11, here for the repeated PDR setup result.
                    params.setClassLoader(IrdSvcReturnCode.class.getClassLoader());
                    IrdSvcReturnCode setupRepeatedPdrStatus = params.getParcelable("key_setup_repeated_pdr_status");
                    argosListener.onRepeatedPdrStatus(setupRepeatedPdrStatus);
                }
                return true;

            case 13:
                if (argosListener != null && message.getData() != null) {
                    Bundle params = message.getData();
                    params.setClassLoader(IrdSvcReturnCode.class.getClassLoader());
                    // A missing enabled flag gives false and a missing frequency gives 0.
                    boolean repeatedPdrEnabled = params.getBoolean("key_repeated_pdr_enabled");
                    int repeatedPdrFrequency = params.getInt("key_repeated_pdr_frequency");
                    argosListener.onRepeatedPdrSettings(repeatedPdrEnabled, repeatedPdrFrequency);
                }
                return true;

            case 14:
                if (connectionListener != null && message.getData() != null) {
                    // The state travels as a Serializable. A missing key gives null, which is
                    // passed on as null.
                    NetworkStatus.NetworkState state = (NetworkStatus.NetworkState) message.getData().getSerializable("key_gprs_status");
                    connectionListener.onNetworkStateChanged(state);
                }
                return true;

            case 15:
                if (connectionListener != null && message.getData() != null) {
                    Bundle params = message.getData();
                    // The ChannelCounters loader is set before unmarshalling the parcel, as for
                    // the other library types.
                    params.setClassLoader(ChannelCounters.class.getClassLoader());
                    ChannelCounters channelCounters = (ChannelCounters) params.getParcelable("key_data_counter");
                    connectionListener.onChannelCounters(channelCounters);
                }
                return true;

            case 16:
                if (argosListener != null && message.getData() != null) {
                    Bundle params = message.getData();
                    // Missing values give false and 0.
                    boolean compatible = params.getBoolean("key_thorium_x_compatibility");
                    int currentVersion = params.getInt("key_thorium_x_current_service_version");
                    argosListener.onThoriumXCompatibility(compatible, currentVersion);
                }
                return true;

            case 17:
                if (argosListener != null && message.getData() != null) {
                    Bundle params = message.getData();
                    // Five values come from the bundle, and the listener takes them in a different
                    // order: the RSSI byte is passed second, before the running time.
                    boolean isBoundtoService = params.getBoolean("key_thorium_x_real_values_is_bound_to_service");
                    boolean isModemTurnedOn = params.getBoolean("key_thorium_x_real_values_modem_turned_on");
                    long lastGpsTime = params.getLong("key_thorium_x_real_values_last_gps_time");
                    long ThoriumXServiceRunningTime = params.getLong("key_thorium_x_real_values_svc_running_time");
                    byte RssiValues = params.getByte("key_thorium_x_real_values_rssi_values");
                    argosListener.onThoriumXRealValues(isBoundtoService, RssiValues, ThoriumXServiceRunningTime, isModemTurnedOn, lastGpsTime);
                }
                return true;
            case 18:
                // No listener call here; the break leads to the fish recommendation check after
                // the switch.
                break;

            case 19:

                if (tritonListener != null && message.getData() != null) {
                    Bundle params = message.getData();
                    // The listener is called even when the parcel is missing, with null
                    // parameters.
                    PdrPeriod tritonParameters = null;
                    if (params != null) {
                        params.setClassLoader(PdrPeriod.class.getClassLoader());
                        tritonParameters = params.getParcelable("CM_KEY_GET_TRITON_PARAMETER_SETTINGS");
                    }
                    tritonListener.onStatusResult(tritonParameters);
                }
                return true;

            case 20:
                // Defaults to false when the bundle has no save flag.
                boolean saveParameters = false;

                if (tritonListener != null && message.getData() != null) {
                    Bundle params = message.getData();
                    if (params != null) {
                        saveParameters = params.getBoolean("CM_KEY_SET_TRITON_PARAMETER_SETTINGS", false);
                    }
                    tritonListener.onStatusFlag(saveParameters);
                }
                return true;

            case 21:

                // The listener receives false when the DTE status key is missing.
                boolean getDteStatus = false;

                if (tritonListener != null && message.getData() != null) {
                    Bundle params = message.getData();
                    if (params != null) {
                        params.setClassLoader(PingInfo.class.getClassLoader());
                        getDteStatus = params.getBoolean("CM_KEY_SEND_DTE_EVENT_STATUS");
                    }
                    tritonListener.onStatusAck(getDteStatus);
                }
                return true;

            case 22:
                if (argosSyncListener != null && message.getData() != null) {
                    message.getData().setClassLoader(ArgosSyncAccount.class.getClassLoader());
                    ArgosSyncAccount syncIds = message.getData().getParcelable("key_argos_sync_account_parcelable");

                    // Unlike code 19, the listener is skipped when the parcel is missing.
                    if (syncIds != null) {
                        argosSyncListener.onDataReceived(syncIds);
                    }
                }
                return true;

            case 23:
                if (argosSyncListener != null && message.getData() != null) {
                    message.getData().setClassLoader(ArgosSyncRecord.class.getClassLoader());
                    ArgosSyncRecord syncTransmitters = message.getData().getParcelable("key_argos_sync_transmitters_parcelable");

                    if (syncTransmitters != null) {
                        argosSyncListener.onDataSent(syncTransmitters);
                    }
                }
                // The break, rather than a return, sends this reply on to the fish recommendation
                // check.
                break;

            case 24:

                // Reaches a listener only when setMockListener was called, since initListeners
                // never fills mockListener.
                if (mockListener != null && message.getData() != null) {
                    Bundle params = message.getData();
                    MockThoriumService mockThoriumService = null;
                    if (params != null) {
                        params.setClassLoader(MockThoriumService.class.getClassLoader());
                        mockThoriumService = params.getParcelable("CM_KEY_SEND_MOCK_SERVICE");
                    }
                    mockListener.onThoriumUpdate(mockThoriumService);
                }
                return true;

            default:
                // Unknown codes return false, so the Handler's own handleMessage gets them.
                return false;
        }

        // Fish recommendation response (also reached after an ARGOS transmitters response)
        if (dataListener != null && message.getData() != null) {
            // -1 is the "absent" value. Any other id, 0 included, reaches onFormIdChanged.
            long reco_request_id = message.getData().getLong("key_fish_reco_id", -1);
            if (reco_request_id != -1) {
                dataListener.onFormIdChanged(reco_request_id);
            }

        }
        return true;
    }

    /**
     * Returns a new {latitude, longitude} array from platform fixes or the seeded position. It
     * returns null until the first one exists.
     */
    public double[] getLastLocation() {
        if (lastGpsFixTime != null) {
            return new double[]{latitude, longitude};
        }
        return null;
    }

    /**
     * Returns the service-reported fix time. It stays null until a code 4 reply with a location
     * has been parsed.
     */
    public Date getLocationDate() {

        if (lastLocationTime != null) {
            return locationDate;
        }

        return null;
    }

    /**
     * Returns a new {latitude, longitude} array from the latest parsed service reply, or null
     * before the first one.
     */
    public double[] getLastLocationCoords() {

        if (lastLocationTime != null) {
            return new double[]{lastLatitude, lastLongitude};
        }

        return null;
    }

    /**
     * Sends an email message to CM Service
     */
    public boolean sendEmail(long clientId, EmailMessage req) {
        // Rejects sending without registration, a null message or an empty recipient list. It then
        // sends code 9.
        if (!connectedToService) {
            AppLogger.debug(TAG, "Not connected.");
            return false;
        }
        if (req == null) {
            AppLogger.debug(TAG, "Null email");
            return false;
        }
        if (req.getTo() == null || req.getTo().size() <= 0) {
            AppLogger.debug(TAG, "No To: in email");
            return false;
        }

        Bundle data = req.toBundle();
        // Written after toBundle, so this client id replaces any key_client_id the message put in
        // the bundle.
        data.putLong("key_client_id", clientId);

        // The current time is added only when the message did not supply its own date.
        if (!data.containsKey("key_email_date")) {
            data.putLong("key_email_date", System.currentTimeMillis());
        }

        Message msg = Message.obtain(null, 9);
        msg.setData(data);

        try {
            AppLogger.debug(TAG, "Sending email msg");
            sendMessage(msg);
        } catch (RemoteException e) {
            AppLogger.debug(TAG, "Send exception: " + e);
            return false;
        }
        AppLogger.debug(TAG, "Sent email");
        return true;
    }

    /**
     * Code 37. The client id comes from the alert itself and is written before alert.toBundle
     * fills the rest of the bundle.
     */
    public boolean sendAlert(Alert alert) {

        AppLogger.debug(TAG, "In sendAlert()");

        if (!connectedToService) {
            AppLogger.debug(TAG, "In sendAlert(), not connected");
            return false;
        }

        if (alert == null) {
            AppLogger.debug(TAG, "In sendAlert(), alert is null");
            return false;
        }

        Bundle data = new Bundle();
        data.putLong("key_client_id", alert.getClientId());
        alert.toBundle(data);

        Message msg;
        msg = Message.obtain(null, 37);
        msg.setData(data);

        try {
            AppLogger.debug(TAG, "In sendAlert(), sending alert");
            sendMessage(msg);
        } catch (RemoteException e) {
            AppLogger.debug(TAG, "In sendAlert(), error sending alert, send exception:\n" + e);
            return false;
        }
        AppLogger.debug(TAG, "In sendAlert(), sent alert");
        return true;
    }

    /**
     * Sends a registration message to CM Service
     */
    public boolean sendRegistration(long clientId, RegistrationMessage req) {
        // Code 6. The client id is written first, then the registration fields are added by
        // toBundle.
        if (!connectedToService) {
            return false;
        }
        if (req == null) {
            return false;
        }

        Bundle data = new Bundle();
        data.putLong("key_client_id", clientId);
        req.toBundle(data);

        Message msg = Message.obtain(null, 6);
        msg.setData(data);

        try {
            sendMessage(msg);
        } catch (RemoteException e) {
            AppLogger.debug(TAG, "Error sending registration message: " + e);
            return false;
        }
        return true;
    }

    /**
     * Sends a weather request to CM Service
     */
    public boolean sendWeatherRequest(long clientId, WeatherMessage req, int mode, String apid) {
        // Code 10. The mode goes under key_strategy, and apid is stored even when null.
        if (!connectedToService) {
            return false;
        }
        if (req == null) {
            return false;
        }

        Bundle data = new Bundle();
        data.putLong("key_client_id", clientId);
        data.putInt("key_strategy", mode);
        data.putString("key_apid", apid);
        req.writeToBundle(data);

        Message msg = Message.obtain(null, 10);
        msg.setData(data);

        try {
            sendMessage(msg);
        } catch (RemoteException e) {
            AppLogger.debug(TAG, "Error sending weather message: " + e);
            return false;
        }
        return true;
    }

    /**
     * Sends a form to CM Service.
     *
     * @param form_file_path   - Path to the form file
     * @param processing_file_path - Path to the processing file
     */
    public boolean sendForm(long clientId, String form_file_path, String processing_file_path, boolean isRegulatory, int mode, double clsaVersion, String ThoriumIds, String emailId) {

        // There is no registration check here. When not registered, sendMessage starts a bind and
        // may wait, and a RemoteException from it gives false. Only file paths go into the bundle,
        // not file contents.
        AppLogger.debug(TAG, "Send form: formFilePath:: " + form_file_path + ", processingFilePath::  " + processing_file_path + ", isRegulatory:: " + isRegulatory + " Version is:: " + clsaVersion + "Strategy is:: " + mode + "thoriumdID :: " + ThoriumIds + " email:: " + emailId);

        if (form_file_path == null) {
            return false;
        }

        File form = new File(form_file_path);

        // The form file must exist at call time. The processing file is optional but must exist
        // when given.
        if (!form.exists()) {
            AppLogger.debug(TAG, "Form file does not exist: " + form_file_path);
            return false;
        }

        if (processing_file_path != null) {
            File processing = new File(processing_file_path);
            if (!processing.exists()) {
                AppLogger.debug(TAG, "Processing file does not exist: " + processing_file_path);
                return false;
            }
        }

        Bundle form_data = new Bundle();
        form_data.putLong("key_client_id", clientId);

        form_data.putString("key_file_local_path", form_file_path);
        if (processing_file_path != null) {
            form_data.putString("key_processing_file", processing_file_path);
        }

        form_data.putBoolean("key_is_regulatory", isRegulatory);
        form_data.putInt("key_strategy", mode);

        form_data.putString("key_thoriumid", ThoriumIds);
        form_data.putString("key_email", emailId);
        form_data.putDouble("key_clsaversion", clsaVersion);

        Message msg;
        // Code 18. sendMessage passes msg.what == 18 as the flag to its logging calls.
        msg = Message.obtain(null, 18);
        msg.setData(form_data);

        try {
            AppLogger.debug(TAG, "sending form request message: ");
            sendMessage(msg);
        } catch (RemoteException e) {
            AppLogger.debug(TAG, "Error sending form request message: " + e);
            return false;
        }

        return true;
    }

    /**
     * Sends a Zone List File to CM Service
     *
     * @param absoluteFilePath Absolute path of the Zone List file
     */
    public boolean sendZoneList(String ThoriumIds, long clientId, String emailId, String absoluteFilePath) {

        // Code 25. Like sendForm, it relies on sendMessage to bind instead of checking
        // registration first.
        if (absoluteFilePath == null) {
            return false;
        }

        File form = new File(absoluteFilePath);

        if (!form.exists()) {
            AppLogger.debug(TAG, "Zone List file does not exist: " + absoluteFilePath);
            return false;
        }

        Bundle form_data = new Bundle();
        form_data.putLong("key_client_id", clientId);
        form_data.putString("key_zone_list_local_path", absoluteFilePath);
        form_data.putString("key_thoriumid", ThoriumIds);
        form_data.putString("key_email", emailId);

        Message msg;
        msg = Message.obtain(null, 25);
        msg.setData(form_data);

        try {
            AppLogger.debug(TAG, "sending Zone List request message: ");
            sendMessage(msg);
        } catch (RemoteException e) {
            AppLogger.debug(TAG, "Error sending Zone List request message: " + e);
            return false;
        }

        // These details are logged only after a successful send.
        AppLogger.debug("ZoneFile", "thoriumid " + ThoriumIds);
        AppLogger.debug("ZoneFile", "clientId " + clientId);
        AppLogger.debug("ZoneFile", "email " + emailId);
        AppLogger.debug("ZoneFile", "absoluteFilePath " + absoluteFilePath);


        return true;
    }


    /**
     * Sends a file request to CM Service.
     *
     * @param fileInfo - See FileInfo
     */
    public boolean sendFile(long clientId, FileInfo fileInfo) {

        // Code 12 for a local file. The path must name an existing regular file; a directory or a
        // missing path gives false before any message is built.
        AppLogger.debug(TAG, "sendFile");

        if (!connectedToService) {
            AppLogger.debug(TAG, "sendFile mIsConnectedToService");
            return false;
        }

        if (fileInfo == null) {
            AppLogger.debug(TAG, "sendFile request");
            return false;
        }

        if (fileInfo.getLocalPath() == null) {
            AppLogger.debug(TAG, "sendFile getLocalFilePath");
            return false;
        }

        File localFilePath = new File(fileInfo.getLocalPath());

        if (localFilePath.isDirectory() || !localFilePath.exists()) {
            AppLogger.debug(TAG, "sendFile isDirectory");
            return false;
        }

        Bundle data = new Bundle();
        data.putLong("key_client_id", clientId);
        fileInfo.writeToBundle(data);

        Message msg = Message.obtain(null, 12);
        msg.setData(data);

        try {
            sendMessage(msg);
        } catch (RemoteException e) {
            AppLogger.debug(TAG, "Error sending file request message: " + e);
            return false;
        }
        AppLogger.debug(TAG, "sendFile true");
        return true;
    }

    /**
     * Uses the same code 12 as sendFile. The key_file_internet flag set to true is what
     * distinguishes this request in the bundle.
     */
    public boolean sendInternetFile(long clientId, FileUrlInfo fileUrlInfo) {

        if (!connectedToService) {
            return false;
        }

        if (fileUrlInfo == null) {
            return false;
        }

        if (fileUrlInfo.getLocalPath() == null) {
            return false;
        }

        File localFilePath = new File(fileUrlInfo.getLocalPath());

        if (localFilePath.isDirectory() || !localFilePath.exists()) {
            return false;
        }

        Bundle data = new Bundle();
        data.putLong("key_client_id", clientId);
        data.putBoolean("key_file_internet", true);

        fileUrlInfo.writeToBundle(data);

        Message msg = Message.obtain(null, 12);
        msg.setData(data);

        try {
            sendMessage(msg);
        } catch (RemoteException e) {
            AppLogger.debug(TAG, "Error sending file request message: " + e);
            return false;
        }

        return true;
    }

    /**
     * Code 7. startLocating also calls this on every call.
     */
    public boolean requestSendingStatus() {
        if (!connectedToService) {
            return false;
        }

        Message msg = Message.obtain(null, 7);
        try {
            sendMessage(msg);
            return true;
        } catch (RemoteException e) {
            return false;
        }
    }

    /**
     * Sends code 8, the same message requestLocation sends. The keep-alive tick calls this every
     * five minutes while location updates are on.
     */
    public boolean requestMarlinWeather() {

        if (!connectedToService) {
            return false;
        }

        Message msg = Message.obtain(null, 8);
        try {
            sendMessage(msg);
        } catch (RemoteException e) {
            return false;
        }

        return true;
    }

    /**
     * Code 16, with no payload.
     */
    public boolean requestThoriumXCompat() {

        if (!connectedToService) {
            return false;
        }

        Message msg = Message.obtain(null, 16);
        try {
            sendMessage(msg);
        } catch (RemoteException e) {
            return false;
        }

        return true;
    }

    /**
     * Code 27, with no payload.
     */
    public boolean requestDiagnostics() {
        if (!connectedToService) {
            return false;
        }

        Message msg = Message.obtain(null, 27);
        try {
            sendMessage(msg);
            return true;
        } catch (RemoteException e) {
            return false;
        }
    }

    /**
     * Code 36. The modem type travels as a Serializable under key_beacon_type_management.
     */
    public boolean setBeaconType(@NonNull ModemType type) {

        if (!connectedToService) {
            return false;
        }

        Bundle data = new Bundle();
        data.putSerializable("key_beacon_type_management", type);

        Message msg = Message.obtain(null, 36);
        msg.setData(data);

        try {
            sendMessage(msg);
        } catch (RemoteException e) {
            AppLogger.debug(TAG, "Error setting beacon type: " + e);
            return false;
        }
        return true;
    }

    /**
     * Code 11 carries only the response file path. The path is not checked for existence here.
     */
    public boolean sendCommandResponse(String filePath) {

        if (!connectedToService) {
            return false;
        }

        Bundle data = new Bundle();
        data.putString("key_cmd_resp", filePath);

        Message msg = Message.obtain(null, 11);
        msg.setData(data);

        try {
            sendMessage(msg);
        } catch (RemoteException e) {
            AppLogger.debug(TAG, "Error sending command response: " + e);
            return false;
        }
        return true;
    }

    /**
     * Null entries are skipped and the array is trimmed to the count kept. For example, [5, null,
     * 7] fills {5, 7, 0}, i ends at 2, and {5, 7} is sent with code 5.
     */
    public boolean sendTransactionIds(ArrayList<Long> ids) {

        if (!connectedToService) {
            return false;
        }

        long[] transArray = new long[ids.size()];
        int i = 0;
        for (Long id : ids) {
            if (id != null) {
                transArray[i] = id.longValue();
                i++;
            }
        }

        Bundle msgData = new Bundle();
        msgData.putLongArray("key_request_ids", Arrays.copyOf(transArray, i));

        Message msg;
        msg = Message.obtain(null, 5);
        msg.setData(msgData);

        try {
            sendMessage(msg);
        } catch (RemoteException e) {
            AppLogger.debug(TAG, "Error sending command response: " + e);
            return false;
        }
        return true;
    }

    /**
     * Code 15. The id to cancel goes under key_cm_id, the same key the request update reply uses.
     */
    public boolean sendCancelRequest(long transaction_id) {

        if (!connectedToService) {
            return false;
        }

        Message msg = Message.obtain(null, 15);

        Bundle data = new Bundle();
        data.putLong("key_cm_id", transaction_id);
        msg.setData(data);

        try {
            sendMessage(msg);
        } catch (RemoteException e) {
            AppLogger.debug(TAG, "Error sending cancel request: " + e);
            return false;
        }
        return true;
    }

    /**
     * Code 29, with no payload.
     */
    public boolean requestSystemInfo() {

        if (!connectedToService) {
            return false;
        }

        Message msg = Message.obtain(null, 29);
        try {
            sendMessage(msg);
        } catch (RemoteException e) {
            return false;
        }
        return true;
    }

    /**
     * Code 46. Any reply is handled as code 24 only if setMockListener was called.
     */
    public boolean requestMockService() {
        AppLogger.debug(TAG, "Requesting Mock service");

        if (!connectedToService) {
            AppLogger.debug(TAG, "Not connected to CMService");
            return false;
        }

        Message msg = Message.obtain(null, 46);
        try {
            sendMessage(msg);
        } catch (RemoteException e) {
            return false;
        }
        return true;
    }

    /**
     * Code 21, with no payload.
     */
    public boolean requestDteStatus() {

        if (!connectedToService) {
            return false;
        }

        Message msg = Message.obtain(null, 21);
        try {
            sendMessage(msg);
        } catch (RemoteException e) {
            return false;
        }
        return true;
    }

    /**
     * Code 39. The caller's Bundle becomes the message data directly, with nothing added.
     */
    public boolean sendSettingsBundle(Bundle bundle) {

        if (!connectedToService) {
            return false;
        }

        Message msg = Message.obtain(null, 39);
        msg.setData(bundle);
        try {
            sendMessage(msg);
        } catch (RemoteException e) {
            return false;

        }

        return true;
    }

    /**
     * Code 38. The request id goes under key_client_id. handleMessage reports fish replies from
     * key_fish_reco_id.
     */
    public boolean requestFishRecommendation(long sendFishRequestId) {
        if (!connectedToService) {
            return false;
        }

        Message msg = Message.obtain(null, 38);
        Bundle data = new Bundle();
        data.putLong("key_client_id", sendFishRequestId);

        msg.setData(data);
        try {
            sendMessage(msg);
            return true;
        } catch (RemoteException e) {
            AppLogger.debug(TAG, "Error sending request for fish recommendation: " + e);
            return false;
        }
    }

    /**
     * Codes 32 and 34 are bare requests with no payload.
     */
    public boolean requestTritonStatus() {
        if (!connectedToService) {
            return false;
        }

        Message msg = Message.obtain(null, 32);
        try {
            sendMessage(msg);
            return true;
        } catch (RemoteException e) {
            return false;
        }
    }

    public boolean requestCommStatus() {
        if (!connectedToService) {
            return false;
        }

        Message msg = Message.obtain(null, 34);
        try {
            sendMessage(msg);
            return true;
        } catch (RemoteException e) {
            return false;
        }
    }

    /**
     * Code 40 nests two bundles: pdr_bundle holds the parameters parcel, and other_bundle holds
     * the command type and client id. The service reads both by those keys.
     */
    public boolean sendTritonParameters(@NonNull PdrPeriod tritonParameters, String command_type, long client_id) {
        if (!connectedToService) {
            return false;
        }

        Message msg = Message.obtain(null, 40);

        Bundle dataList;
        dataList = new Bundle();

        Bundle tritonData = new Bundle();

        Bundle commonParams = new Bundle();
        tritonData.putParcelable("CM_SERVICE_TRITON_PARAMETER_SETTINGS", tritonParameters);

        // Adding beacon cmd type here
        commonParams.putString("BEACON_CMD_TYPE", command_type);
        commonParams.putLong("key_client_id", client_id);

        dataList.putParcelable("pdr_bundle", tritonData);
        dataList.putParcelable("other_bundle", commonParams);

        msg.setData(dataList);
        try {
            sendMessage(msg);
        } catch (RemoteException e) {
            return false;
        }

        return true;
    }

    /**
     * Code 42 uses the same two-bundle layout as sendTritonParameters. The event goes under
     * dte_bundle, and other_bundle also carries EVENT_TYPE.
     */
    public boolean sendDteEvent(@NonNull Event eventInfo, String command_type, long client_id, String event_type) {
        if (!connectedToService) {
            return false;
        }

        Message msg = Message.obtain(null, 42);

        Bundle dataList;
        dataList = new Bundle();

        Bundle tritonData = new Bundle();

        Bundle commonParams = new Bundle();
        tritonData.putParcelable("CM_SERVICE_TRITON_SEND_DTE_EVENT", eventInfo);

        // Adding beacon cmd type here
        commonParams.putString("BEACON_CMD_TYPE", command_type);
        commonParams.putLong("key_client_id", client_id);
        commonParams.putString("EVENT_TYPE", event_type);

        dataList.putParcelable("dte_bundle", tritonData);
        dataList.putParcelable("other_bundle", commonParams);

        msg.setData(dataList);
        try {
            sendMessage(msg);
        } catch (RemoteException e) {
            return false;
        }

        return true;
    }

    /**
     * Code 41. The Location is flattened into two doubles and its fix time in milliseconds.
     * eventInfo must not be null, since its getters are called directly.
     */
    public boolean sendThailandFishingEvent(long clientID, String event_type, Location eventInfo) {

        if (!connectedToService) {
            {
                return false;
            }
        }

        Message msg = Message.obtain(null, 41);

        Bundle thailandDte = new Bundle();
        thailandDte.putLong("key_client_id", clientID);
        thailandDte.putString("EVENT_TYPE", event_type);
        thailandDte.putDouble("EVENT_LONGITUDE", eventInfo.getLongitude());
        thailandDte.putDouble("EVENT_LATITUDE", eventInfo.getLatitude());
        thailandDte.putLong("EVENT_TIMEOFFIX", eventInfo.getTime());
        msg.setData(thailandDte);
        try {
            sendMessage(msg);
        } catch (RemoteException e) {
            AppLogger.debug(TAG, "Error sending to cmservice thailand fishing event request: " + e);
            return false;
        }

        return true;
    }

    /**
     * Code 24. The given id is stored under the SECURITY_CODE key.
     */
    public boolean sendStopRequest(String triton_id) {
        if (!connectedToService) {
            return false;
        }

        Message msg = Message.obtain(null, 24);
        Bundle data = new Bundle();
        data.putString("SECURITY_CODE", triton_id);
        msg.setData(data);
        try {
            sendMessage(msg);
        } catch (RemoteException e) {
            AppLogger.debug(TAG, "Error sending STOP request: " + e);
            return false;
        }

        return true;
    }

    /**
     * Code 43, with the file type and an int request id.
     */
    public boolean sendConfigFileRequest(String file_type, int reqid) {
        if (!connectedToService) {
            return false;
        }

        Message msg = Message.obtain(null, 43);
        Bundle data = new Bundle();
        data.putString("key_command_config_file_type", file_type);
        data.putInt("key_command_config_request_id", reqid);
        msg.setData(data);
        try {
            sendMessage(msg);
        } catch (RemoteException e) {
            AppLogger.debug(TAG, "Error sending config file request: " + e);
            return false;
        }

        return true;
    }

    /**
     * Code 28 uses no Bundle: arg1 is 1 to enable and 0 to disable, and arg2 is the frequency as
     * given.
     */
    public boolean sendRepeatedPdrSettings(boolean enable, int frequency) {

        if (!connectedToService) {
            return false;
        }

        Message msg = Message.obtain(null, 28);
        msg.arg1 = enable ? 1 : 0;
        msg.arg2 = frequency;

        try {
            sendMessage(msg);
        } catch (RemoteException e) {
            return false;
        }
        return true;
    }

    /**
     * Code 17. The command text goes under key_file_local_path, and the short id under
     * key_client_id, where the receiver must read it with getShort.
     */
    public boolean sendDiagnosticRequest(String commandMessage, short reqid) {

        if (!connectedToService) {
            return false;
        }

        Message msg = Message.obtain(null, 17);
        Bundle data = new Bundle();
        data.putString("key_file_local_path", commandMessage);
        data.putShort("key_client_id", reqid);

        msg.setData(data);
        try {
            sendMessage(msg);
        } catch (RemoteException e) {
            AppLogger.debug(TAG, "Error sending dignostic request: " + e);
            return false;
        }
        return true;
    }

    /**
     * Code 26. The list of report paths and a short client id are sent. Paths are not checked
     * here.
     */
    public boolean sendCrashReports(ArrayList<String> reports, short clientId) {
        if (!connectedToService) {
            return false;
        }

        Message msg = Message.obtain(null, 26);
        Bundle data = new Bundle();
        data.putStringArrayList("key_file_list_local_path", reports);
        data.putShort("key_client_id", clientId);
        msg.setData(data);

        try {
            sendMessage(msg);
        } catch (RemoteException e) {
            AppLogger.debug(TAG, "Error sending crash report request: " + e);
            return false;
        }

        return true;
    }

    /**
     * Codes 35, 13, 14 and 22 below are bare requests with no payload.
     */
    public boolean requestCmSettings() {
        if (!connectedToService) {
            return false;
        }

        Message msg = Message.obtain(null, 35);
        try {
            sendMessage(msg);
            return true;
        } catch (RemoteException e) {
            return false;
        }
    }

    public boolean sendAck() {
        if (!connectedToService) {
            return false;
        }

        Message msg = Message.obtain(null, 13);
        try {
            sendMessage(msg);
            return true;
        } catch (RemoteException e) {
            AppLogger.debug(TAG, "Error sending command response: " + e);
            return false;
        }
    }

    public boolean requestGprsStatus() {
        if (!connectedToService) {
            return false;
        }

        Message msg = Message.obtain(null, 14);
        try {
            sendMessage(msg);
            return true;
        } catch (RemoteException e) {
            AppLogger.debug(TAG, "Error sending command response: " + e);
            return false;
        }
    }

    public boolean requestArgosSyncState() {
        if (!connectedToService) {
            return false;
        }

        Message msg = Message.obtain(null, 22);
        try {
            sendMessage(msg);
            return true;
        } catch (RemoteException e) {
            AppLogger.debug(TAG, "Error sending command response: " + e);
            return false;
        }
    }

    /**
     * Code 23 has no payload. The reply with the same code is handled by
     * argosSyncListener.onDataSent.
     */
    public boolean sendArgosTransmitters() {

        if (!connectedToService) {
            return false;
        }

        Message msg = Message.obtain(null, 23);

        try {
            sendMessage(msg);
            return true;
        } catch (RemoteException e) {
            AppLogger.debug(TAG, "Error sending command response: " + e);
            return false;
        }

    }

    /**
     * Code 31. Every element is copied in iteration order, so the list must hold no null entries
     * because each one is unboxed. This differs from sendTransactionIds, which skips nulls.
     */
    public boolean sendRequestIds(ArrayList<Long> transactionIds) {

        if (!connectedToService) {
            return false;
        }

        long[] transArray = new long[transactionIds.size()];
        int i = 0;
        for (Iterator<Long> itr = transactionIds.iterator(); itr.hasNext(); i++) {
            Long id = itr.next();
            transArray[i] = id.longValue();
        }

        Bundle msgData = new Bundle();
        msgData.putLongArray("key_request_ids", transArray);
        Message msg = Message.obtain(null, 31);
        msg.setData(msgData);
        try {
            sendMessage(msg);
        } catch (RemoteException e) {
            AppLogger.debug(TAG, "Error sending command response: " + e);
            return false;
        }

        return true;
    }

    /**
     * Code 44 with the account's own bundle. The sync replies come back as codes 22 and 23.
     */
    public boolean requestArgosTransmitters(@NonNull ArgosSyncAccount argosSyncAccount) {
        AppLogger.debug(TAG, "Requesting ARGOS transmitters from client");

        if (!connectedToService) {
            AppLogger.debug(TAG, "Not connected to CMService");
            return false;
        }

        Bundle data = argosSyncAccount.toBundle();

        Message msg = Message.obtain(null, 44);
        msg.setData(data);

        try {
            AppLogger.debug(TAG, "Requesting ARGOS transmitters to CMService");
            sendMessage(msg);
        } catch (RemoteException e) {
            AppLogger.debug(TAG, "Requesting ARGOS transmitters to CMService, exception:\n" + e);
            return false;
        }
        AppLogger.debug(TAG, "Requesting ARGOS transmitters called to CM Service with success");
        return true;
    }

    /**
     * Code 45 with the record's own bundle.
     */
    public boolean requestArgosLocations(@NonNull ArgosSyncRecord argosSyncRecord) {
        AppLogger.debug(TAG, "Requesting ARGOS locations from client");

        if (!connectedToService) {
            AppLogger.debug(TAG, "Not connected to CMService");
            return false;
        }

        Bundle data = argosSyncRecord.toBundle();

        Message msg = Message.obtain(null, 45);
        msg.setData(data);

        try {
            AppLogger.debug(TAG, "Requesting ARGOS locations to CMService");
            sendMessage(msg);
        } catch (RemoteException e) {
            AppLogger.debug(TAG, "Requesting ARGOS locations to CMService, exception:\n" + e);
            return false;
        }
        AppLogger.debug(TAG, "Requesting ARGOS locations called to CM Service with success");
        return true;
    }

    /**
     * Returns false only when there is no context. Otherwise it returns what bindService returns,
     * with bindRequested and binding already set.
     */
    public boolean bindToService() {
        if (context != null) {
            CMService.startCMService(context);

            bindRequested = true;

            binding = true;
            Intent intent = new Intent(context, CMService.class);

            AppLogger.debug(TAG, "Sending bind");
            // Flags of 0 mean the bind does not create the service, so the startCMService call
            // above is what makes the connection possible. The connection then arrives in
            // onServiceConnected.
            return context.bindService(intent, this, 0);
        }
        return false;
    }

    /**
     * The Activity check only adds a log line. ThoriumListener is not checked here, so
     * mockListener stays null unless setMockListener is used.
     */
    private void initListeners(@NonNull Object listener) {

        if (listener instanceof Activity) {
            AppLogger.debug(TAG, "Init listeners from " + listener.getClass().getSimpleName());
        }

        if (listener instanceof ServiceCallbacks.ConnectionListener) {
            connectionListener = (ServiceCallbacks.ConnectionListener) listener;
        }
        if (listener instanceof ServiceCallbacks.TransferListener) {
            dataListener = (ServiceCallbacks.TransferListener) listener;
        }
        if (listener instanceof ServiceCallbacks.IridiumListener) {
            argosListener = (ServiceCallbacks.IridiumListener) listener;
        }
        if (listener instanceof ServiceCallbacks.DataListener) {
            argosSyncListener = (ServiceCallbacks.DataListener) listener;
        }
        if (listener instanceof ServiceCallbacks.StatusListener) {
            tritonListener = (ServiceCallbacks.StatusListener) listener;
        }
    }

    /**
     * Every fix replaces the platform position and its time. Only startLocating seeding and this
     * callback write these fields.
     */
    @Override
    public void onLocationChanged(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        lastGpsFixTime = new Date(location.getTime());
    }

    /**
     * These three callbacks are required by LocationListener; provider changes do not touch any
     * state here.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * A null binder is ignored. When the handler already exists, registration happens at once and
     * a queued device is replayed. Otherwise a ServiceTimeoutTask runs every 100 ms after a 100 ms
     * delay, and disconnect cancels it.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

        AppLogger.debug(TAG, "onServiceConnected");

        if (service != null) {
            serviceMessenger = new Messenger(service);

            if (handler != null) {
                registerWithService();

                if (pendingDevice != null) {
                    connectToDevice(pendingDevice);
                }

            } else {

                if (timer == null) {
                    // The timer is reused across connections, and each connection adds its own
                    // task.
                    timer = new Timer();
                }

                timerTask = new ServiceTimeoutTask(this);
                timer.scheduleAtFixedRate(timerTask, 100L, 100L);
            }
        }
    }

    /**
     * Restarts CMService, clears the registered flag and tells the connection listener.
     * serviceMessenger keeps the old binder until the next onServiceConnected.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        AppLogger.debug(TAG, "onServiceDisconnected");
        CMService.startCMService(context);
        connectedToService = false;
        if (connectionListener != null) {
            connectionListener.onDisconnected();
        }
        // Rebind later if the binding was requested and not released
        if (bindRequested && handler != null) {
            // A ReconnectRunnable is posted one second later on the worker handler. It is skipped
            // after disconnect or cleanup, because bindRequested or handler is then unset.
            handler.postDelayed(new ReconnectRunnable(this), 1000L);
        }
    }

    /**
     * Body of the worker thread. Looper.prepare must come before the Handler is built on this
     * thread. Looper.loop blocks until cleanup quits the looper.
     */
    @Override
    public void run() {
        Looper.prepare();

        handler = new Handler(Looper.myLooper(), this);
        // A startLocating call made before the handler existed could not send its first tick.
        if (locationUpdating) {
            handler.sendEmptyMessage(MSG_KEEP_ALIVE);
        }
        Looper.loop();
    }

    /**
     * An interrupt is logged and the wait ends early. Thread.sleep clears the interrupt flag when
     * it throws.
     */
    private void waitMillis(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            AppLogger.errorWithStackTrace(TAG, "InterruptedException", e);
        }
    }

    /**
     * Every outbound request goes through here. If the service is not registered yet, it starts a
     * bind and then, unless called on the main thread, blocks the calling thread for up to 600 ms
     * (two 300 ms waits) while it waits for registerWithService to set connectedToService.
     */
    private void sendMessage(Message msg) throws RemoteException {
        // Every request method above funnels here, so the bind-and-wait behaviour applies to all
        // of them, including formResubmit.
        AppLogger.debug(TAG, "CMCLIENT sendMessage " + msg.what);
        if (!connectedToService) {
            bindToService();
        }

        // The wait is skipped on the main thread because sleeping there would block it. A
        // main-thread call while unregistered goes straight to the exception below.
        if (!connectedToService && Looper.myLooper() != Looper.getMainLooper()) {
            AppLogger.debugWithFlag(TAG, "Waiting connection...", msg.what == 18);
            waitMillis(300);
            if (!connectedToService) {
                AppLogger.warning(TAG, "Still waiting connection...");
                waitMillis(300);
            }
        }

        AppLogger.debugWithFlag(TAG, "CMCLIENT isReconnected " + connectedToService + " " + msg.what, msg.what == 18);

        // If the wait runs out without a registered connection, or serviceMessenger is still null,
        // the message is not sent and a RemoteException is thrown, so the public wrappers report
        // a failure in that case as well.
        if (connectedToService && serviceMessenger != null) {
            if (clientMessenger != null) {
                // replyTo is set on every outgoing message so the service's reply reaches
                // handleMessage on the worker thread.
                msg.replyTo = clientMessenger;
            } else {
                AppLogger.debugWithFlag(TAG, "Client messenger is null.", msg.what == 18);
            }
            AppLogger.debug(TAG, "CMCLIENT mServiceMessenger.sendMessage");
            serviceMessenger.send(msg);
        } else {
            throw new RemoteException("Not connected to service");
        }
    }

    /**
     * Stores the flag read by isConnectedToThorium and startLocating. It is called from status
     * replies and disconnectDevice.
     */
    private void setConnectedToThorium(Boolean connectedToThorium) {
        AppLogger.debug(TAG, "Set connected to Thorium " + connectedToThorium);
        this.thoriumConnected = connectedToThorium;
    }

    /**
     * Reports registration with CMService, not the state of the Thorium link.
     */
    public boolean isConnected() {
        return connectedToService;
    }

    /**
     * Logs on every call and returns the flag from the latest status reply or disconnectDevice.
     */
    public boolean isConnectedToThorium() {
        AppLogger.debug(TAG, "Is connected to Thorium " + thoriumConnected);
        return thoriumConnected;
    }

    public boolean isBinding() {
        return binding;
    }

    /**
     * True from startLocating until stopLocationUpdates.
     */
    public boolean isRunning() {
        // Nothing else sets the flag, so this also tells whether the keep-alive chain will
        // continue.
        return locationUpdating;
    }

    /**
     * Puts a failed request (by its CM id) back in the queue, as a pending request, and asks
     * CMService to process its queue now (code -1).
     */
    public void formResubmit(long cmId, long clientId) throws RemoteException {
        // The database row is marked pending before the send. If sendMessage throws, the mark
        // stays and the RemoteException reaches the caller.
        AppLogger.debug(TAG, "Resubmit request " + cmId + " of client request " + clientId);
        CmdbUtils.markPending(context, cmId);
        // Code -1 goes to the service messenger, not to this client's handler, so it does not
        // trigger the local keep-alive case.
        sendMessage(Message.obtain(null, -1));
    }

    /**
     * Test hook and the only way to receive code 24 replies.
     */
    @VisibleForTesting
    public void setMockListener(ServiceCallbacks.ThoriumListener listener) {
        mockListener = listener;
    }

    /**
     * Test hook that sets the registered flag without binding. Requests then pass the first check,
     * but sendMessage still needs serviceMessenger to be set.
     */
    @VisibleForTesting
    public void setConnected(boolean connected) {
        this.connectedToService = connected;
    }

    /**
     * Call after disconnect. Cleanup does not unbind or unregister; it only ends the worker thread
     * and drops the callbacks.
     */
    public void cleanup() {
        AppLogger.debug(TAG, "Cleanup. Client type: " + clientType);
        if (handler != null) {
            // Quitting the looper lets run return. Pending keep-alive ticks and queued replies are
            // not delivered after that.
            handler.getLooper().quit();
            // With handler null, later startLocating ticks and onServiceConnected registration are
            // skipped, and onServiceDisconnected no longer schedules a rebind.
            handler = null;
        }

        if (workerThread != null) {
            workerThread.interrupt();
        }
        workerThread = null;

        clearListeners();
    }
}
