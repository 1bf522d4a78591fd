/*
 * Fills the connection-info lines of the settings screen from a status code, an id and a signal
 * value. It then adds the time of the last signal result stored in the PDR settings.
 */
package com.belvaren.ui;

import com.belvaren_marlin.R;

import java.util.Calendar;

class ThoriumInfoRunnable implements Runnable {
    final ThoriumXSynchronizationSettingsActivity activity;
    final int status;
    final int thoriumId;
    final int rssi;

    ThoriumInfoRunnable(ThoriumXSynchronizationSettingsActivity thoriumXSynchronizationSettingsActivity, int status, int thoriumId, int rssi) {
        this.activity = thoriumXSynchronizationSettingsActivity;
        this.status = status;
        this.thoriumId = thoriumId;
        this.rssi = rssi;
    }

    @Override
    public void run() {
        String text;
        // Status 0 reads as available, 1 as not available, 2 as acquisition in progress and 3 as
        // unknown; any other code gives an empty state.
        if (status == 0) {
            text = this.activity.getString(R.string.availableCaps);
        } else if (status == 1) {
            text = this.activity.getString(R.string.not_available_long);
        } else if (status == 2) {
            text = this.activity.getString(R.string.text_home_status_acquisition_in_progress);
        } else if (status != 3) {
            text = "";
        } else {
            text = this.activity.getString(R.string.text_home_status_unknown);
        }
        // Each line formats a resource template with one value; for example, rssi 17 becomes the
        // text "17" in the strength template.
        this.activity.relatedInfoConnectionValue.setText(String.format(this.activity.getString(R.string.settings_thorium_x_related_info_connection_state), new Object[]{text}));
        this.activity.thoriumIdValue.setText(String.format(this.activity.getString(R.string.settings_thorium_x_related_info_thorium_id), new Object[]{String.valueOf(this.thoriumId)}));
        this.activity.relatedInfoRssiValue.setText(String.format(this.activity.getString(R.string.settings_thorium_x_related_info_rssi_strength), new Object[]{String.valueOf(this.rssi)}));
        long lastRssiTime = this.activity.pdrSettings.getLastTimeRssiResult();
        // The value -1 means no stored result and shows "unknown"; otherwise the millisecond time
        // is shown as a Date string in the default time zone.
        if (lastRssiTime != -1) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(lastRssiTime);
            text = calendar.getTime().toString();
        } else {
            text = this.activity.getString(R.string.unknown);
        }
        this.activity.lastRssiTimeValue.setText(String.format(this.activity.getString(R.string.settings_thorium_x_related_info_last_rssi_time), new Object[]{text}));
    }
}
