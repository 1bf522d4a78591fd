package com.belvaren.ui;

/**
 * To be run on UI thread
 */
class SyncCheckboxUpdater implements Runnable {

    final ThoriumXSynchronizationSettingsActivity settingsActivity;
    final boolean checked;


    SyncCheckboxUpdater(ThoriumXSynchronizationSettingsActivity settingsActivity, boolean checked){
        this.settingsActivity = settingsActivity;
        this.checked = checked;
    }


    @Override
    public void run() {
        if( settingsActivity.regularReportingSwitch.isChecked() != checked ){

            // remove check listener prior to update
            settingsActivity.regularReportingSwitch.setOnCheckedChangeListener(null);

            settingsActivity.regularReportingSwitch.setChecked(checked);

            // re-assign check listener after the update
            settingsActivity.regularReportingSwitch.setOnCheckedChangeListener(settingsActivity.reportingCheckListener);
        }
    }
}
