/*
 * Refreshes CommunicationSettingsFragment after a signal strength reading and does nothing if the
 * fragment is not attached. When the fragment is connected, it appends a status line that reports
 * the beacon as busy for a strength of 0 and gives the strength otherwise. It then updates the
 * connection display and restarts the Bluetooth scan while the fragment is disconnected or still
 * connecting.
 */
package com.belvaren.ui.fragment;

import com.belvaren_marlin.R;

class RssiUpdateRunnable2 implements Runnable {
    final CommunicationSettingsFragment fragment;

    RssiUpdateRunnable2(CommunicationSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (this.fragment.isAdded()) {
            String statusStr;
            if (this.fragment.connectionStatus == CommunicationSettingsFragment.STATUS_CONNECTED) {
                if (this.fragment.signalStrength == 0) {
                    statusStr = this.fragment.getString(R.string.communicationSettings_progress_rssi_beacon_busy);
                } else {
                    statusStr = this.fragment.getString(R.string.communicationSettings_progress_rssi_retrieved, Integer.valueOf(this.fragment.signalStrength));
                }
                this.fragment.appendStatus(statusStr);
            }
            this.fragment.updateConnectionStatus();
            // Two different fields are checked: a scan starts when connectionState is
            // disconnected, or when it is connecting and connectionStatus is not yet connected.
            if (this.fragment.connectionState == CommunicationSettingsFragment.STATUS_DISCONNECTED || (this.fragment.connectionState == CommunicationSettingsFragment.STATUS_CONNECTING && this.fragment.connectionStatus != CommunicationSettingsFragment.STATUS_CONNECTED)) {
                this.fragment.startBluetoothScan();
            }
        }
    }
}
