/*
 * Checked-change listener that only asks the activity to recompute which settings sections are
 * visible; it does not use the checked value.
 */
package com.belvaren.ui;

import android.widget.CompoundButton;

class SyncToggleListener implements CompoundButton.OnCheckedChangeListener {
    final ThoriumXSynchronizationSettingsActivity activity;

    SyncToggleListener(ThoriumXSynchronizationSettingsActivity thoriumXSynchronizationSettingsActivity) {
        this.activity = thoriumXSynchronizationSettingsActivity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        this.activity.updateSectionVisibility();
    }
}
