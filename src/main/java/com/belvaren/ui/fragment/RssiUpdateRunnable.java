/*
 * Passes the fragment's connected device to the adapter and logs the RSSI retrieval step. The
 * final header and visible list appear only when a device is connected; a null device still
 * reaches the adapter.
 */
package com.belvaren.ui.fragment;

import android.view.View;

import com.belvaren_marlin.R;

class RssiUpdateRunnable implements Runnable {
	final CommunicationSettingsFragment fragment;

	RssiUpdateRunnable(CommunicationSettingsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		if (fragment.connectedDevice != null) {
			fragment.setHeaderText(R.string.communicationSettings_status_final);
			fragment.devicesList.setVisibility(View.VISIBLE);
		}
		fragment.devicesAdapter.setConnectedDevice(fragment.connectedDevice);
		fragment.appendStatusResource(R.string.communicationSettings_progress_retrieving_rssi);
	}
}
