/*
 * Sends a "Check Mailbox" request through the CM service when periodic checking is enabled and the
 * configured minimal delay has passed since the last check. Each start command runs the check at
 * once if the client is already connected. Otherwise it binds and lets onConnected run it.
 * onConnected reads MailboxCheckPreferences, compares the elapsed time with the delay and stamps
 * the new check time after sending. The client is created in onCreate and disconnected and cleaned
 * up in onDestroy; all other callbacks do nothing.
 */
package com.belvaren.service;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.belvaren.cm.CmServiceClient;
import com.belvaren.cm.ServiceCallbacks;
import com.belvaren.prefs.MailboxCheckPreferences;
import com.belvaren.log.AppLogger;

import app.iridium.model.impl.ChannelCounters;
import app.iridium.model.impl.NetworkStatus;

import java.util.Date;

/**
 * Periodically check for mailbox state
 */

public class ThoriumXCheckMailboxPeriodicService extends Service implements ServiceCallbacks.ConnectionListener {
	private static final String TAG = ThoriumXCheckMailboxPeriodicService.class.getSimpleName();

    /**
     * Created once in onCreate and reused by every start command, so later starts can find it
     * already connected.
     */
    private CmServiceClient cmClient;

	@Override
    @Nullable
    public IBinder onBind( Intent arg0 ) {
        return null;
    }

    /**
     * Only disconnects; cleanup of the client is done separately in onDestroy.
     */
    private void releaseCm() {
        if (cmClient != null) {
            cmClient.disconnect();
        }
    }

    @Override
    public void onConnected() {
        AppLogger.debug(TAG, "Client connected to CMService");

        MailboxCheckPreferences mailboxPreferences = MailboxCheckPreferences.getInstance(this);
        if( mailboxPreferences.isCheckingPeriodically()) {
            Date referenceDate = new Date();
            long currentTime = referenceDate.getTime();

            // The delay is stored in minutes and defaults to 30.
            long minimalDelayBeforeCheckingMailbox = mailboxPreferences.getLong("SHARED_PREF_KEY_MINIMAL_DELAY_BEFORE_CHECKING_MAILBOX", 30);

            // Converts minutes to milliseconds, so 30 becomes 1,800,000 ms.
            long minimalDelayBeforeCheckingMailboxInMilliseconds = minimalDelayBeforeCheckingMailbox * 60 * 1000;
            // The request is sent once at least the delay has passed since the stored last check.
            // With the default 30 minutes and a check 20 minutes ago, nothing is sent.
            if (currentTime - mailboxPreferences.getLastMailboxCheck() >= minimalDelayBeforeCheckingMailboxInMilliseconds) {
                cmClient.requestDiagnostics();
                AppLogger.info(TAG, "\"Check Mailbox\" instruction has been sent");
                // The stamp is taken after the request goes out, not from currentTime, so the next
                // interval counts from the send.
                mailboxPreferences.setLastMailboxCheck(System.currentTimeMillis());

            } else {
                AppLogger.info(TAG, "No need to \"Check Mailbox\" before " + minimalDelayBeforeCheckingMailbox + " minutes");
            }
        } else {
            AppLogger.info(TAG, "Checking mailbox periodically is disabled.");
        }
    }

    @Override
    public void onDisconnected() {
        AppLogger.verbose(TAG, "Client disconnected to CMService");
    }

    @Override
    public void onCreate() {
        cmClient = new CmServiceClient(this, 0);
    }

    @Override
    public void onThoriumStatusReport(int status, int rssi, int thoriumId, BluetoothDevice device){
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disconnect comes before cleanup, the same order used in LocationPeriodicService.
        releaseCm();
        if (cmClient!= null)
            cmClient.cleanup();
        AppLogger.verbose(TAG, "Service destroyed");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        AppLogger.verbose(TAG, "onStartCommand");

       // An already connected client gets no new onConnected, so the check runs directly.
       if( cmClient.isConnected()) {
           onConnected();
       } else if (!cmClient.bindToService()) {
            AppLogger.debug(TAG, "Cannot connect to CM.");
       } else {
           AppLogger.debug(TAG, "Tried connecting to CM.");
       }

        return Service.START_STICKY;
    }

    @Override
    public void onBundleEvent(int status, int thoriumId, Bundle data){

    }

    @Override
    public void onDeviceEvent(int event, BluetoothDevice device){

    }

    @Override
    public void onThoriumError(int code, String message){

    }

    @Override
    public void onRequestUpdated(long clientId, long cmId, int status, int code, String message, int type) {

    }

    @Override
    public void onChannelCounters(ChannelCounters counters) {

    }

    @Override
    public void onNetworkStateChanged(NetworkStatus.NetworkState networkState) {

    }

    @Override
    public void onLocationUpdate(boolean dataAvail, String lat, String lon, int heading, float speed, Date date, int rssi, boolean systemDateCorrect) {

    }

}
