/*
 * Checked-change listener that only refreshes the visibility of the settings sections on each
 * toggle; it passes neither the button nor its state on.
 */
package com.belvaren.ui;

import android.widget.CompoundButton;

class SyncToggleRefreshListener implements CompoundButton.OnCheckedChangeListener {
    final ThoriumXSynchronizationSettingsActivity activity;

    SyncToggleRefreshListener(ThoriumXSynchronizationSettingsActivity thoriumXSynchronizationSettingsActivity) {
        this.activity = thoriumXSynchronizationSettingsActivity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        this.activity.updateSectionVisibility();
    }
}
