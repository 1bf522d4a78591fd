/*
 * Runs on the UI thread to show Thorium binding details on the synchronization settings screen. It
 * always writes the bound flag. When bound, it reveals the extra values (RSSI, modem power state,
 * running time in seconds and last GPS acquisition time) and asks a connected mailbox sync for
 * system info. When unbound, it hides the extras and clears the pending flag.
 */
package com.belvaren.ui;

import android.view.View;

import com.belvaren_marlin.R;

import java.util.Calendar;

/**
 * Task must be executed on the UI thread
 */
class ThoriumBindingUpdateTask implements Runnable {

    final ThoriumXSynchronizationSettingsActivity activity;
    final boolean bound;
    final int rssi;
    final boolean powerOn;
    final long runningTimeMs;
    final long lastGpsTime;


    ThoriumBindingUpdateTask(ThoriumXSynchronizationSettingsActivity activity,
                             boolean bound,
                             int rssi,
                             boolean powerOn,
                             long runningTimeMs,
                             long lastGpsTime) {
        this.activity = activity;
        this.bound = bound;
        this.rssi = rssi;
        this.powerOn = powerOn;
        this.runningTimeMs = runningTimeMs;
        this.lastGpsTime = lastGpsTime;
    }


    @Override
    public void run() {
        // This flag is set before anything else and cleared only in the unbound branch, so a bound
        // update leaves it true.
        activity.mailboxPending = true;

        String boundValue = bound ? activity.getString(R.string.yes) : activity.getString(R.string.no);

        activity.relatedInfoBindingValue.setText(
                String.format(activity.getString(R.string.settings_thorium_x_related_info_binding_value), boundValue));

        if (bound) {
            activity.additionalValuesLayout.setVisibility(View.VISIBLE);
            activity.rssiNoCachedValue.setText(
                    String.format(activity.getString(R.string.settings_thorium_x_related_info_rssi_strength_not_cached),
                            String.valueOf(rssi)));

            String modemPoweredOn = powerOn ? activity.getString(R.string.yes) : activity.getString(R.string.no);

            activity.iridiumModemStateValue.setText(
                    String.format(activity.getString(R.string.settings_thorium_x_related_info_modem_power_state), modemPoweredOn));

            // Integer division truncates, so 65,999 ms shows as 65 seconds.
            long sec = runningTimeMs / 1000;
            activity.modemRunningTimeValue.setText(
                    String.format(activity.getString(R.string.settings_thorium_x_related_info_modem_running_time), String.valueOf(sec)));

            // The millisecond timestamp is rendered by Date.toString, which uses the default time
            // zone.
            Calendar lastGpsTimeCal = Calendar.getInstance();
            lastGpsTimeCal.setTimeInMillis(lastGpsTime);

            activity.lastGpsTimeValue.setText(
                    String.format(activity.getString(R.string.settings_thorium_x_related_info_last_gps_acquisition), lastGpsTimeCal.getTime().toString()));

            // The request is skipped when the sync object is null or not connected, and
            // mailboxPending stays true either way.
            if (activity.mailboxSync != null && activity.mailboxSync.isConnected()) {
                activity.mailboxSync.requestSystemInfo();
            }
        } else {
            activity.mailboxPending = false;
            activity.additionalValuesLayout.setVisibility(View.GONE);
        }
    }
}
