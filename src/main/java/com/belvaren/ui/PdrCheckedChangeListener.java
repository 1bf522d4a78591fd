/*
 * Reacts to the reporting toggle. It always refreshes section visibility first, then sends the new
 * on/off state with a frequency if the mailbox link is connected and no alert is pending without a
 * message.
 */
package com.belvaren.ui;

import android.widget.CompoundButton;

import com.belvaren.alert.db.AlertDb;
import com.belvaren.log.AppLogger;

class PdrCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    final ThoriumXSynchronizationSettingsActivity activity;

    PdrCheckedChangeListener(ThoriumXSynchronizationSettingsActivity thoriumXSynchronizationSettingsActivity) {
        this.activity = thoriumXSynchronizationSettingsActivity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        this.activity.updateSectionVisibility();
        if (!this.activity.mailboxSync.isConnected() || AlertDb.hasPendingAlertWithoutMessage(this.activity)) {
            return;
        }
        int pdrFrequency = this.activity.pdrSettings.getReportingFrequency();
        // A stored frequency of zero or less, or one that fails the 5 to 1440 range check, falls
        // back to 30; for example, a stored 2 sends 30.
        if (pdrFrequency <= 0 || !this.activity.isWithinRange(pdrFrequency, 5, 1440)) {
            pdrFrequency = 30;
        }
        AppLogger.debug(ThoriumXSynchronizationSettingsActivity.TAG, "Set up PDR checking with value : " + isChecked + ", frequency : " + pdrFrequency);
        this.activity.mailboxSync.sendRepeatedPdrSettings(isChecked, pdrFrequency);
    }
}
