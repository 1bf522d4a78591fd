/*
 * Sends one fishing activity event (T0 to T3) to the beacon through a CmServiceClient, and stores
 * progress in FaModuleState so that a restarted service resumes the saved event type. sendEvent
 * records the event, then either requests the beacon status or sends the event at once, depending
 * on the T10 flag. Callbacks from the client then drive each next step on the shared static
 * instance: status reports, DTE acknowledgements and PDR parameter results. For a purse seiner, T0
 * and T3 add a PDR step: T0 reads the beacon's rate, saves it and lowers it to 15, and T3 restores
 * the saved rate. Delayed retries sleep five seconds on a short-lived thread, then post back to
 * the main looper. completeTasks resets the state, tells the UI, and may stop the service when it
 * is idle.
 */
package com.belvaren.thailand.service;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belvaren.cm.CmServiceClient;
import com.belvaren.cm.ServiceCallbacks;
import com.belvaren.cmdb.CmdbUtils;
import com.belvaren.prefs.PreferenceUtils;
import com.belvaren.fa.event.FaEvent;
import com.belvaren.fa.state.FaModuleState;
import com.belvaren.log.AppLogger;
import com.belvaren.util.BeaconPreferences;
import com.belvaren.util.DialogUtils;
import com.belvaren_marlin.R;

import app.iridium.model.impl.ChannelCounters;
import app.iridium.model.impl.PdrPeriod;
import app.iridium.model.impl.Event;
import app.iridium.model.impl.NetworkStatus;

import java.util.Date;
import java.util.Random;

/**
 * Manages sending fishing activity events to the beacon.
 */
public class FishingActivitiesService extends Service implements ServiceCallbacks.ConnectionListener, ServiceCallbacks.StatusListener {

    /**
     * A classifier for the logging the report output.
     */
    private static final String TAG = "FishingActivitiesService";

    /**
     * Set the static instance.
     */
    public static FishingActivitiesService instance;

    /**
     * The number of attempts made to change the PDR rate.
     */
    private static int pdrChangeCount = 1;

    /**
     * The current maximum PDR value changes allowable.
     */
    private static int maxPdrChanges = 3;


    /**
     * The service bundle parameters.
     */
    private Bundle extras;

    /**
     * Stop this service when there is nothing left to process.
     */
    private boolean shutdownIfNothingToProcess;

    /**
     * The module state loaded from preferences.
     */
    private FaModuleState moduleState;

    /**
     * The current event that has a value between 'T0' and 'T3'.
     */
    private String currentEvent;

    /**
     * The client for communicating with the beacon.
     */
    private CmServiceClient beaconManager;

    /**
     * Returning null means clients cannot bind, so the service is used only through start requests
     * and the static instance.
     */
    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppLogger.debug(TAG, "on create");
        // Set before the started broadcast so that the activity's receiver can pick this object up
        // through instance.
        instance = this;
        Bundle bundle = new Bundle();
        broadcastMessage(bundle, "local_broadcast_manager_fa_service_started");
        shutdownIfNothingToProcess = false;
        if (extras != null) {
            if (extras.containsKey("bundle_fa_shutdown_if_nothing_to_process")) {
                shutdownIfNothingToProcess = true;
            }
        }
        // If a transmission was in progress when the previous instance ended, its event type is
        // restored into currentEvent so processEventQueue can send it again.
        moduleState = FaModuleState.getInstance(this);
        boolean isTransmitting = moduleState.isTransmitting();
        String savedEventType = moduleState.getTransmittingEventType();
        if (!isTransmitting) {
            shutdownIfIdle();
        } else {
            // An empty saved type means there is no event to resume, so currentEvent stays null.
            if (savedEventType != null && !savedEventType.equals("")) {
                currentEvent = savedEventType;
            }
        }
        // An existing but disconnected client is bound again; a missing client is created below.
        if (beaconManager != null && !beaconManager.isConnected()) {
            beaconManager.bindToService();
        }
        if (beaconManager == null) {
            // onConnected runs straight after binding. processEventQueue binds again later if the
            // client is not yet connected.
            beaconManager = new CmServiceClient(this, 512);
            beaconManager.bindToService();
            onConnected();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        moduleState = null;
        // Disconnect and cleanup run only while the client is connected. The client reference and
        // the static instance are cleared either way, so delayed tasks that check instance
        // afterwards do nothing.
        if (beaconManager != null) {
            if (beaconManager.isConnected()) {
                beaconManager.disconnect();
                beaconManager.cleanup();
            }
        }
        beaconManager = null;
        instance = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Extras are kept from the latest start intent that has any. A start without extras keeps
        // the earlier bundle, so a shutdown request stays in force for later starts.
        if (intent != null && intent.getExtras() != null) {
            extras = intent.getExtras();
        }
        if (extras != null && extras.containsKey("bundle_fa_shutdown_if_nothing_to_process")) {
            shutdownIfNothingToProcess = true;
            shutdownIfIdle();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Convert the event type code to its equivalent enumerated integer for constructing the event.
     */
    private Integer toEventCode(String stringValue) {
        Integer eventCode;
        // The mapping has two steps. T0 becomes 0 and then 141, T1 becomes 2 and then 142, T2
        // becomes 3 and then 143, and T3 becomes 1 and then 140; any other string gives -1 and
        // then null.
        switch (stringValue) {
            case "T0":
                eventCode = 0;
                break;
            case "T1":
                eventCode = 2;
                break;
            case "T2":
                eventCode = 3;
                break;
            case "T3":
                eventCode = 1;
                break;
            default: {
                eventCode = -1;
            }

        }
        switch (eventCode) {
            case 0: {
                return 141;
            }
            case 1: {
                return 140;
            }
            case 2: {
                return 142;
            }
            case 3: {
                return 143;
            }
            default:
                return null;
        }
    }

    /**
     * Request sending an event to the beacon.
     */
    public void sendEvent(String eventType) {
        AppLogger.debug(TAG, "send event message");
        // The type is saved before anything is sent, so onCreate can restore it after a restart.
        currentEvent = eventType;
        moduleState.setTransmittingEventType(eventType);
        moduleState.saveState(this);
        // handleThoriumStatus sets T10 when a status report says 0. Without T10, startBeacon
        // requests the beacon status first, either by binding or after a five-second wait. With
        // T10 set, the event goes out immediately.
        if (!moduleState.isFlagSetForType("T10")) {
            startBeacon();
        } else {
            processEventQueue();
        }
    }

    /**
     * Query the PDR rate for a T0 event, or restore the original PDR rate for a T3 event.
     */
    private void changePdrRate() {
        AppLogger.debug(TAG, "change pdr event");
        // The retry flag is cleared up front, so a new failure must set it again in
        // handleParameterSet.
        moduleState.setNeedPdrRetry(false);
        String changesPdrType = moduleState.getTransmittingEventType();
        int intValue;
        // Only T0 and T3 send a request; any other type sends nothing but still saves the state.
        switch (changesPdrType) {
            case "T0": {
                intValue = 0;
                break;
            }
            case "T3": {
                intValue = 1;
                break;
            }
            default:
                intValue = -1;
        }
        switch (intValue) {
            case 0:
                // T0 asks for the beacon's current rate. The answer arrives through onStatusResult
                // in handleParameterSettings, which saves it and lowers the rate.
                Bundle bundle = new Bundle();
                bundle.putString("BEACON_CMD_TYPE", "get_pdr_rate");
                bundle.putLong("key_client_id", moduleState.getTransmittingClientId());
                instance.beaconManager.sendSettingsBundle(bundle);
                // Marking a request in flight sends the next status report to the in-flight branch
                // of handleThoriumStatus.
                moduleState.setEventSentToCm(true);
                break;
            case 1:
                // T3 restores the rate saved by handleParameterSettings, or 60 if none was stored.
                int lastPdrValue = PreferenceUtils.getInt(instance, "fa_pdr_value_originally_on_beacon", 60);
                PdrPeriod parameters = new PdrPeriod();
                parameters.setPdrRate(lastPdrValue, true);
                instance.beaconManager.sendTritonParameters(parameters, "set_pdr_rate", moduleState.getTransmittingClientId());
                moduleState.setEventSentToCm(true);
                break;
            default: {
                break;
            }

        }
        moduleState.saveState(this);
    }

    /**
     * Complete the tasks for nothing left to process in the beacon event queue.
     */
    private void completeTasks() {
        AppLogger.debug(TAG, "complete final tasks for processing");
        Bundle bundle = new Bundle();
        // The event type is copied into the broadcast before it is cleared below, so the UI learns
        // which animation to stop.
        bundle.putString("bundle_fa_event_type_clear_animation", moduleState.getTransmittingEventType());
        moduleState.setClearAnimationEventType(moduleState.getTransmittingEventType());
        moduleState.setTransmitting(false);
        // A client id of -1 means none, so processEventQueue allocates a fresh id for the next
        // event.
        moduleState.setTransmittingClientId(-1L);
        moduleState.setTransmittingEventType("");
        currentEvent = null;
        moduleState.setChangesPdr(false);
        moduleState.setNeedPdrRetry(false);
        moduleState.setEventSentToCm(false);
        moduleState.saveState(this);
        pdrChangeCount = 1;
        broadcastMessage(bundle, "local_broadcast_manager_fa_request_completed");
        // Runs last, after transmitting is set to false, so a pending shutdown request can now
        // stop the service.
        shutdownIfIdle();
    }

    /**
     * Stops the service only when idle shutdown is enabled and the stored state says nothing is
     * transmitting; a null moduleState, as after onDestroy, does nothing.
     */
    public void shutdownIfIdle() {
        AppLogger.debug(TAG, "shutdown service if nothing to process");
        if (shutdownIfNothingToProcess) {
            if (moduleState != null) {
                if (!moduleState.isTransmitting()) {
                    stopSelf();
                }
            }
        }
    }

    /**
     * The activity's receiver calls this with false so the service stays running while the UI uses
     * it.
     */
    public void setShutdownIfIdle(boolean shutdownIfIdle) {
        this.shutdownIfNothingToProcess = shutdownIfIdle;
    }

    /**
     * Handle the result of sending a DTE event to the beacon.
     */
    private void handleDteEventResult(boolean eventSent) {
        // The DTE request is no longer in flight, whatever its outcome.
        moduleState.setEventSentToCm(false);
        if (getApplicationContext() != null) {
            moduleState.saveState(getApplicationContext());
        }
        if (eventSent) {
            // An unset vessel type counts as non purse seiner, so only a purse-seiner setting gets
            // the PDR step.
            String currentVesselClassification = PreferenceUtils
                    .getString(this, "settings_fa_vessel_type", getResources().getString(R.string.fa_settings_vessel_type_non_purse_seiner));
            boolean isPurseSeiner = currentVesselClassification.equals(getResources().getString(R.string.fa_settings_vessel_type_purse_seiner));
            if (isPurseSeiner) {
                int eventType;
                String eventTypeCode = moduleState.getTransmittingEventType();
                switch (eventTypeCode) {
                    case "T0": {
                        eventType = 0;
                        break;
                    }
                    case "T3": {
                        eventType = 1;
                        break;
                    }
                    default:
                        eventType = -1;

                }
                // T0 and T3 set changesPdr; T1 and T2 leave it unchanged.
                switch (eventType) {
                    case 0:
                    case 1:
                        moduleState.setChangesPdr(true);
                        break;
                }
                if (moduleState.isChangesPdr()) {
                    if (beaconManager != null) {
                        // When the beacon is connected to thorium, the PDR change starts now.
                        // Otherwise a status request is sent and handleThoriumStatus decides the
                        // next step when the report arrives.
                        if (beaconManager.isConnectedToThorium()) {
                            changePdrRate();
                        } else {
                            beaconManager.requestSendingStatus();
                        }
                    }
                }
            }
            // With no PDR step pending, the event finishes here; otherwise completion comes later
            // from the PDR or status handlers.
            if (!moduleState.isChangesPdr()) {
                completeTasks();
            }
        } else {
            // A failed send runs processEventQueue again after five seconds, or binds first if
            // there is no client.
            scheduleEventQueue();
        }
    }

    /**
     * Handle the parameter settings received from the beacon and lower the PDR rate.
     */
    private void handleParameterSettings(PdrPeriod parameters) {
        moduleState.setEventSentToCm(false);
        // A null result clears the in-flight mark but sends nothing further.
        if (parameters != null) {
            FaEvent pdrRateEvent = CmdbUtils.getPdrRateEvent(this, moduleState.getTransmittingClientId());
            if (pdrRateEvent != null) {
                // Only a positive last-update time from the stored PDR event for this client is
                // passed on to setBeaconStatus, with status 1.
                if (pdrRateEvent.getLastUpdate() > 0) {
                    CmdbUtils.setBeaconStatus(getApplicationContext(), pdrRateEvent.getLastUpdate(), 1);
                }
            }
            // A beacon already at 15 needs no change, so the event completes without overwriting
            // the saved original rate.
            if (parameters.getPdrRate() == 15) {
                completeTasks();
                return;
            }
            /*
             * Store the current PDR value before changing the PDR rate.
             */
            if (getApplicationContext() != null) {
                PreferenceUtils.put(getApplicationContext(), "fa_pdr_value_originally_on_beacon", Integer.valueOf(parameters.getPdrRate()));
            }
            if (beaconManager != null) {
                PdrPeriod lastRecordedParameters = new PdrPeriod();
                // Example: the beacon reports 60, so 60 is saved and 15 is sent; a later T3 event
                // restores 60 through changePdrRate.
                lastRecordedParameters.setPdrRate(15, true);

                beaconManager.sendTritonParameters(lastRecordedParameters, "set_pdr_rate", moduleState.getTransmittingClientId());
                // The beacon's reply arrives through onStatusFlag in handleParameterSet.
                moduleState.setEventSentToCm(true);
            }
            moduleState.saveState(getApplicationContext());
        }
    }

    /**
     * Handle the result of setting the parameters on the beacon, retrying the PDR rate change
     * a limited number of times on failure.
     */
    private void handleParameterSet(boolean success) {
        if (!success) {
            // pdrChangeCount starts at 1 and the limit is 3. Failures at counts 1, 2 and 3 retry,
            // and a fourth failure gives up and finishes the event. The counter is static, so it
            // persists across service instances until completeTasks resets it.
            if (pdrChangeCount > maxPdrChanges) {
                AppLogger.error(TAG, "Cannot change the PDR rate.");
                completeTasks();
                return;
            }
            // With needPdrRetry set, the next status report of 0 calls changePdrRate again in
            // handleThoriumStatus.
            moduleState.setNeedPdrRetry(true);
            beaconManager.requestSendingStatus();
            pdrChangeCount++;
        } else {
            // On success the status is polled, and the later reports finish the event in
            // handleThoriumStatus.
            startBeacon();
        }
        // Runs on both the retry path and the success path; the give-up path returns early because
        // completeTasks has already reset and saved the state.
        moduleState.setEventSentToCm(false);
        if (getApplicationContext() != null) {
            moduleState.saveState(getApplicationContext());
        }
    }

    /**
     * Bind to the beacon service, or request the beacon status after a delay.
     */
    private void startBeacon() {
        // With no client, binding is enough because onConnected requests the status itself.
        // Otherwise a thread waits five seconds and then requests the status on the main thread.
        if (beaconManager == null) {
            beaconManager = new CmServiceClient(this, 512);
            beaconManager.bindToService();
        } else {
            Random random = new Random();
            // The random suffix below 1000 only serves as part of the thread name.
            String tagCode = "TST".concat(Integer.toString(random.nextInt(1000)));
            new Thread(new ResponseTimeoutTask(), tagCode).start();
        }
    }

    /**
     * Bind to the beacon service, or bind again after a delay.
     */
    private void restartBeacon() {
        // Follows the same pattern as startBeacon, but the delayed action binds the existing
        // client again.
        if (beaconManager == null) {
            beaconManager = new CmServiceClient(this, 512);
            beaconManager.bindToService();
        } else {
            Random random = new Random();
            String tagCode = "TR".concat(Integer.toString(random.nextInt(1000)));
            new Thread(new BeaconRetryTask(), tagCode).start();
        }
    }

    /**
     * Schedule processing the event queue again after a delay.
     */
    private void scheduleEventQueue() {
        // Follows the same pattern; the delayed action runs processEventQueue again.
        if (beaconManager == null) {
            beaconManager = new CmServiceClient(this, 512);
            beaconManager.bindToService();
        } else {
            Random random = new Random();
            String tagCode = "TE".concat(Integer.toString(random.nextInt(1000)));
            new Thread(new EventQueueTask(), tagCode).start();
        }
    }

    /**
     * Fire a local broadcast event to notify the fishing activities UI.
     */
    private void broadcastMessage(Bundle bundle, String msg) {
        AppLogger.debug(TAG, "send message to fishing activities");
        // The message name goes inside the bundle under the payload key, and the bundle travels in
        // the intent under the bundle key.
        bundle.putString("local_broadcast_manager_fa_payload", msg);
        Intent intent = new Intent("local_broadcast_manager_fa");
        intent.putExtra("local_broadcast_manager_fa_bundle", bundle);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Send the current event to the beacon, or bind again when the client is not connected.
     */
    private void processEventQueue() {
        AppLogger.debug(TAG, "processing event queue");
        // Nothing happens without a client. A disconnected client is bound again after five
        // seconds through restartBeacon.
        if (beaconManager != null) {
            String event = currentEvent;
            if (beaconManager.isConnected()) {
                // A null or empty currentEvent means nothing is pending, and no state is saved.
                if (event != null && !event.equals("")) {
                    // While a PDR step is pending, the PDR request is sent again instead of the
                    // DTE event.
                    if (moduleState.isChangesPdr()) {
                        changePdrRate();
                    } else {
                        Event dteEvent = new Event(toEventCode(event), BeaconPreferences.getBeaconType(this), false);
                        long clientId;
                        // A positive stored client id is reused, so a resent event keeps its id; a
                        // new id is allocated and stored only for the first send.
                        if (moduleState.getTransmittingClientId() > 0) {
                            clientId = moduleState.getTransmittingClientId();
                        } else {
                            clientId = DialogUtils.incrementClientId(this);
                            moduleState.setTransmittingClientId(clientId);
                        }
                        beaconManager.sendDteEvent(dteEvent, "dte_event", clientId, event);
                        moduleState.setEventSentToCm(true);
                        // Asks the UI to show its message-will-be-sent toast.
                        broadcastMessage(new Bundle(), "local_broadcast_manager_fa_make_toast");
                    }
                    moduleState.saveState(this);
                }
            } else {
                restartBeacon();
            }
        }
    }

    /**
     * Handle a status report from the beacon and notify the fishing activities UI.
     */
    private void handleThoriumStatus(int ready) {
        // The branches depend on two things: whether a request is in flight (eventSentToCm), and
        // whether a PDR step is pending with no retry.
        if (!moduleState.isEventSentToCm()) {
            if (moduleState.isChangesPdr() && !moduleState.isNeedPdrRetry()) {
                // Status 1 during a pending PDR step clears T10 and finishes the event.
                if (ready == 1) {
                    moduleState.clearFlagForType("T10");
                    moduleState.saveState(this);
                    completeTasks();
                    startBeacon();
                } else {
                    // Any other status finishes the event only when CmdbUtils reports the set-PDR
                    // request enabled for this client; otherwise the status is polled again.
                    boolean setPdrRateEnabled = CmdbUtils.isSetPdrRateEnabled(this, moduleState.getTransmittingClientId());
                    if (setPdrRateEnabled) {
                        moduleState.clearFlagForType("T10");
                        completeTasks();
                        startBeacon();
                    } else {
                        startBeacon();
                    }
                }
            } else {
                // Outside a PDR step, status 0 sets T10, so sendEvent then sends directly, and it
                // repeats a failed PDR change. Any other status clears T10 and polls again.
                if (ready == 0) {
                    moduleState.setFlagForType("T10");
                    if (moduleState.isNeedPdrRetry()) {
                        changePdrRate();
                    }
                } else {
                    startBeacon();
                    moduleState.clearFlagForType("T10");
                }
                moduleState.saveState(this);
                // A set-PDR request already enabled for this client also finishes the event here.
                if (moduleState.getTransmittingClientId() > 0) {
                    if (CmdbUtils.isSetPdrRateEnabled(this, moduleState.getTransmittingClientId())) {
                        completeTasks();
                    }
                }
            }
        } else {
            // With a request in flight, the event finishes if set-PDR is enabled, or the PDR
            // change is sent again if get-PDR is enabled. T10 is then recorded from the status and
            // the status is polled again.
            if (moduleState.getTransmittingClientId() > 0) {
                if (CmdbUtils.isSetPdrRateEnabled(this, moduleState.getTransmittingClientId())) {
                    completeTasks();
                } else if (CmdbUtils.isPdrRateEnabled(this, moduleState.getTransmittingClientId())) {
                    changePdrRate();
                }
            }
            if (ready == 0) {
                moduleState.setFlagForType("T10");
            } else {
                moduleState.clearFlagForType("T10");
            }
            moduleState.saveState(getApplicationContext());
            startBeacon();
        }
        // Every report, whichever branch ran, is forwarded to the UI, where the receiver stores it
        // on the activity.
        Bundle flagNotification = new Bundle();
        flagNotification.putInt("bundle_fa_thorium_status", ready);
        broadcastMessage(flagNotification, "local_broadcast_manager_fa_thorium_status_update");
    }

    /**
     * Request the beacon status and process the event queue.
     */
    @Override
    public void onConnected() {
        // Goes through the static instance, so it does nothing once onDestroy has cleared it.
        if (instance != null) {
            if (instance.beaconManager != null) {
                FishingActivitiesService.instance.beaconManager.requestSendingStatus();
            }
            instance.processEventQueue();
        }
    }

    /**
     * Executed when the mobile client has sent a DTE_EVENT message to the beacon.
     */
    @Override
    public void onStatusAck(boolean status) {
        AppLogger.debug(TAG, "onDteEventSent");
        // Each client callback forwards to the static instance and is ignored after onDestroy.
        if (instance != null) {
            instance.handleDteEventResult(status);
        }
    }

    /**
     * Executed when a status report is received from the beacon.
     */
    @Override
    public void onThoriumStatusReport(int thoriumStatus, int rssi, int thoriumId, BluetoothDevice device) {
        AppLogger.debug(TAG, "thoriumstatusreport");
        if (instance != null) {
            instance.handleThoriumStatus(thoriumStatus);
        }
    }

    /**
     * Disconnection is not handled here; processEventQueue notices a disconnected client and binds
     * again.
     */
    @Override
    public void onDisconnected() {

    }

    /**
     * Executed when the parameter settings are received from the beacon.
     */
    @Override
    public void onStatusResult(@Nullable PdrPeriod parameters) {
        AppLogger.debug(TAG, "onParameterSettingsReceived");
        if (instance != null) {
            instance.handleParameterSettings(parameters);
        }
    }

    /**
     * Executed when the parameter settings have been set on the beacon.
     */
    @Override
    public void onStatusFlag(boolean success) {
        AppLogger.debug(TAG, "onParameterSettingsSet");
        if (instance != null) {
            instance.handleParameterSet(success);
        }
    }

    /**
     * This callback and the ones below are empty, so this service ignores those events.
     */
    @Override
    public void onBundleEvent(int status, int thoriumId, Bundle data) {
    }

    @Override
    public void onDeviceEvent(int event, BluetoothDevice device) {

    }

    @Override
    public void onThoriumError(int code, String message) {

    }

    @Override
    public void onRequestUpdated(long clientId, long cmId, int status, int code, String message, int type) {

    }

    @Override
    public void onChannelCounters(ChannelCounters channelCounters) {

    }

    @Override
    public void onNetworkStateChanged(NetworkStatus.NetworkState networkState) {

    }

    @Override
    public void onLocationUpdate(boolean dataAvail, String lat, String lon, int heading, float speed, Date date, int rssi, boolean systemDateCorrect) {

    }

    /**
     * Waits five seconds off the main thread, then posts a status request to the main looper.
     * Calling cancel() before the wait ends suppresses the post. instance is checked again because
     * the service may be gone by then.
     */
    private class ResponseTimeoutTask implements Runnable {

        /**
         * Volatile because cancel() and run() execute on different threads.
         */
        private volatile boolean cancelled = false;

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            try {
                Thread.sleep(5000);
                if (!cancelled) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (instance != null && instance.beaconManager != null) {
                                instance.beaconManager.requestSendingStatus();
                            }
                        }
                    });
                }
            } catch (InterruptedException e) {
                // An interrupt during the wait only logs, and no request is posted.
                AppLogger.error(TAG, "the timer for awaiting a response for a fishing recommendation has been interrupted.");
            }
        }

    }

    /**
     * Waits five seconds, then runs processEventQueue on the main thread if the service still
     * exists.
     */
    private class EventQueueTask implements Runnable {

        private volatile boolean cancelled = false;

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            try {
                Thread.sleep(5000);
                if (!cancelled) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (instance != null) {
                                instance.processEventQueue();
                            }
                        }
                    });
                }
            } catch (InterruptedException e) {
                AppLogger.error(TAG, "the timer for awaiting a response for a fishing recommendation has been interrupted.");
            }
        }

    }

    /**
     * Waits five seconds, then binds the client again on the main thread if the service still
     * exists.
     */
    private class BeaconRetryTask implements Runnable {

        private volatile boolean cancelled = false;

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            try {
                Thread.sleep(5000);
                if (!cancelled) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (instance != null) {
                                instance.beaconManager.bindToService();
                            }
                        }
                    });
                }
            } catch (InterruptedException e) {
                AppLogger.error(TAG, "the timer for awaiting a response for a fishing recommendation has been interrupted.");
            }
        }

    }

}
