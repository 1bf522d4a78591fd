/*
 * Carries one Bluetooth connection result, a state code and its device, into
 * CommunicationSettingsFragment when run. The state and device are fixed at construction, and run
 * applies them to the fragment's status and device list.
 */
package com.belvaren.ui.fragment;

import android.bluetooth.BluetoothDevice;
import android.widget.Toast;

import com.belvaren_marlin.R;

/**
 * Applies a connect result to the fragment. Bond status is updated for every state; the connected
 * status line is added only for a connection.
 */
class BluetoothConnectResultRunnable implements Runnable {
    final CommunicationSettingsFragment fragment;
    final BluetoothDevice device;
    final int state;

    BluetoothConnectResultRunnable(CommunicationSettingsFragment fragment, int state, BluetoothDevice device) {
        this.fragment = fragment;
        this.state = state;
        this.device = device;
    }

    @Override
    public void run() {
        fragment.updateBondStatus(state, device);
        if (state == CommunicationSettingsFragment.STATUS_CONNECTED) {
            fragment.appendStatusResource(R.string.communicationSettings_progress_bluetooth_connected);
        }
        // The failure toasts and the keep-trying dialog appear only when setDeviceStatus returns
        // true for this device and state.
        if (fragment.devicesAdapter.setDeviceStatus(device, state)) {
            // Codes 2 and 1 each show their own failure toast and 4 may show a dialog; any other
            // code does nothing here.
            switch (state) {
                case 2: {
                    Toast.makeText(fragment.getActivity(),
                            R.string.toast_communicationSettings_bluetoothConnectionFailed_incorrectDevice,
                            Toast.LENGTH_LONG).show();
                    break;
                }
                case 1: {
                    Toast.makeText(fragment.getActivity(),
                            R.string.toast_communicationSettings_bluetoothConnectionFailed_noBluetoothAdapter,
                            Toast.LENGTH_LONG).show();
                    break;
                }
                case 4: {

                    // Skipped when confirmShown is already set or the fragment is not started, so
                    // repeated results do not open the dialog a second time.
                    if (!fragment.confirmShown && fragment.isStarted) {
                        fragment.showKeepTryingDialog();
                    }
                    break;
                }
                default: {

                    break;
                }
            }
        }
    }
}
