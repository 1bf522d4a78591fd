/*
 * Runnable that, when run, sets CommunicationSettingsFragment's status line to the checking-status
 * message and does nothing else.
 */
package com.belvaren.ui.fragment;

import com.belvaren_marlin.R;

class CheckingStatusRunnable implements Runnable {
	final CommunicationSettingsFragment fragment;

	CheckingStatusRunnable(CommunicationSettingsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		fragment.setStatusText(R.string.communicationSettings_bluetoothDevicesList_checking_status);
	}
}
