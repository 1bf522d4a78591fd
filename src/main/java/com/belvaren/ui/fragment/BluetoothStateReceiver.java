/*
 * Receives Bluetooth adapter and discovery broadcasts for CommunicationSettingsFragment and drives
 * its device list and status text. onReceive sends each action to one handler. The handlers share
 * the fragment's scanning flag, which discovery start sets and discovery finish clears, and it
 * decides whether found devices are added. Adapter state changes set the enable switch, and once
 * the adapter is on a new scan starts.
 */
package com.belvaren.ui.fragment;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.belvaren_marlin.R;

class BluetoothStateReceiver extends BroadcastReceiver {
	final CommunicationSettingsFragment fragment;

	BluetoothStateReceiver(CommunicationSettingsFragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * A device reported outside a scan is not added, but the list is still made visible.
	 */
	protected void handleDeviceFound(Intent intent) {
		BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

		// device found - add to list
		com.belvaren.log.AppLogger.debug(CommunicationSettingsFragment.TAG, "onReceive: ACTION_FOUND " + device.getName() + " " + device.toString());

		if (fragment.scanning) {
			fragment.devicesAdapter.addDevice(device);
		}
		fragment.devicesList.setVisibility(View.VISIBLE);
	}

	/**
	 * The list is cleared only when no scan was already running, so a repeated start event keeps
	 * devices found so far; the cached device is then re-added.
	 */
	protected void handleDiscoveryStarted() {
		com.belvaren.log.AppLogger.debug(CommunicationSettingsFragment.TAG, "onReceive: ACTION_DISCOVERY_STARTED");
		fragment.setRefreshing(true);
		if (!fragment.scanning) {
			fragment.showEmptyList();
		}
		fragment.scanning = true;
		fragment.addCachedDevice();
		fragment.setStatusText(R.string.text_communicationSettings_bluetoothDevicesList_scanning);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
			handleStateChanged(intent);
		} else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
			handleDiscoveryStarted();
		} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
			handleDiscoveryFinished();
		} else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
			handleDeviceFound(intent);
		}
	}

	/**
	 * Ends the scan. With no devices the empty view is shown only while the adapter is enabled;
	 * otherwise the normal header replaces the scanning text.
	 */
	protected void handleDiscoveryFinished() {
		com.belvaren.log.AppLogger.debug(CommunicationSettingsFragment.TAG, "onReceive: ACTION_DISCOVERY_FINISHED");
		fragment.setRefreshing(false);
		fragment.scanning = false;
		if (fragment.devicesAdapter.getItemCount() == 0) {
			if (fragment.bluetoothAdapter.isEnabled()) {
				fragment.showEmptyList();
			}
		} else {
			fragment.setStatusText(R.string.communicationSettings_header);
		}

		// With the feature flag on, getConnectionHelper is called with true after every finished
		// discovery.
		if (com.belvaren.featureflags.FeatureFlags.enabled) {
			fragment.getConnectionHelper(true);
		}
	}

	protected void handleStateChanged(Intent intent) {
		com.belvaren.log.AppLogger.debug(CommunicationSettingsFragment.TAG, "onReceive: ACTION_STATE_CHANGED");
		// A missing EXTRA_STATE reads as 0, which matches none of the four adapter states, so such
		// an event changes nothing.
		switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)) {
		case BluetoothAdapter.STATE_OFF:
			com.belvaren.log.AppLogger.debug(CommunicationSettingsFragment.TAG, "onReceive: ACTION_STATE_OFF");
			// The first argument is true for settled states and false for transitional ones; the
			// second is whether the adapter is on or turning on.
			fragment.setSwitchState(true, false);
			break;
		case BluetoothAdapter.STATE_ON:
			com.belvaren.log.AppLogger.debug(CommunicationSettingsFragment.TAG, "onReceive: ACTION_STATE_ON");
			fragment.setSwitchState(true, true);
			// Reaching STATE_ON starts a scan straight away, which in turn triggers the
			// discovery-started handling.
			fragment.startBluetoothScan();
			fragment.setHeaderText(R.string.communicationSettings_header);
			break;
		case BluetoothAdapter.STATE_TURNING_ON:
			com.belvaren.log.AppLogger.debug(CommunicationSettingsFragment.TAG, "onReceive: ACTION_STATE_TURNING_ON");
			fragment.setSwitchState(false, true);
			break;
		case BluetoothAdapter.STATE_TURNING_OFF:
			com.belvaren.log.AppLogger.debug(CommunicationSettingsFragment.TAG, "onReceive: ACTION_STATE_TURNING_OFF");
			fragment.setSwitchState(false, false);
			break;
		}
	}
}
