/*
 * Fills RegistrationSummaryFragment's summary text views from its settings, passing the
 * not-available string as the fallback to every getter. The unit email comes from DialogUtils
 * rather than from settings. When DialogUtils.isIxModel is true, the Bluetooth name and MAC rows
 * are hidden and their texts are left unset; otherwise both texts are filled.
 */
package com.belvaren.ui.fragment;

import android.view.View;

import com.belvaren.util.DialogUtils;
import com.belvaren_marlin.R;

class StatusUpdateRunnable implements Runnable {
    final RegistrationSummaryFragment owner;

    StatusUpdateRunnable(RegistrationSummaryFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Fetched once and reused as the default for every settings getter.
        String notAvailableStr = this.owner.getString(R.string.not_available_long);
        this.owner.dateText.setText(this.owner.settings.getRegistrationDate(notAvailableStr));
        this.owner.timeText.setText(this.owner.settings.getRegistrationTime(notAvailableStr));
        this.owner.userNameText.setText(this.owner.settings.getUserName(notAvailableStr));
        String unitEmail = DialogUtils.getEmailBody(this.owner.getActivity());
        this.owner.unitEmailText.setText(unitEmail);
        this.owner.thoriumIdText.setText(this.owner.settings.getThoriumId(notAvailableStr));
        // Bluetooth rows are hidden on this model
        if (DialogUtils.isIxModel()) {
            // View.GONE, so the hidden rows also take no layout space.
            this.owner.bluetoothDeviceNameRow.setVisibility(View.GONE);
            this.owner.bluetoothMacRow.setVisibility(View.GONE);
            // Returning early here leaves the hidden Bluetooth texts unset.
            return;
        }
        this.owner.bluetoothNameText.setText(this.owner.settings.getBluetoothName(notAvailableStr));
        this.owner.bluetoothMacText.setText(this.owner.settings.getBluetoothMac(notAvailableStr));
    }
}
