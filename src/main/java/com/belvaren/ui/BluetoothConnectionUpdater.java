/*
 * Applies a Bluetooth connection state to CMTestActivity's status views, so it has to run on the
 * UI thread.
 */
package com.belvaren.ui;

import android.bluetooth.BluetoothDevice;

class BluetoothConnectionUpdater implements Runnable {
    final CMTestActivity activity;
    final int state;
    final BluetoothDevice device;

    BluetoothConnectionUpdater(CMTestActivity activity, int state, BluetoothDevice device) {
        this.activity = activity;
        this.state = state;
        this.device = device;
    }

    @Override
    public void run() {
        // State 0 shows the device address and state 2 reports the failure and sets the other
        // status view to Disconnected. Any other state leaves both views unchanged.
        switch (state) {
            case 0:
                activity.statusText.setText("Connected to bluetooth: " + device.getAddress());
                break;
            case 2:
                activity.statusText.setText("Bluetooth connection failed failed");
                activity.thoriumStatusText.setText("Disconnected");
                break;
            default:
                break;
        }
    }
}
