/*
 * Runs on the UI thread to show, in one settings line, whether the service is compatible as a
 * localized yes or no, along with the RSSI value.
 */
package com.belvaren.ui;

import com.belvaren_marlin.R;

/**
 * To be run on UI thread
 */
class ServiceCompatibilityTask implements Runnable {

    final ThoriumXSynchronizationSettingsActivity activity;
    final boolean compatible;
    final int rssi;


    ServiceCompatibilityTask(ThoriumXSynchronizationSettingsActivity activity, boolean compatible, int rssi){
        this.activity = activity;
        this.compatible = compatible;
        this.rssi = rssi;
    }


    @Override
    public void run() {

        // The yes/no word and the RSSI, converted to a string, fill the two format arguments.
        String isCompatible = compatible ? activity.getString(R.string.yes) : activity.getString(R.string.no);

        activity.serviceCompatibilityValue.setText(
                activity.getString(R.string.settings_thorium_x_related_info_service_compatibility, isCompatible, String.valueOf(rssi)));
    }
}
