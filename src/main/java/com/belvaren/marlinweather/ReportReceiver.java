/*
 * Receiver the activity registers for the action_notification action; each broadcast goes to
 * showNewReportDialog, which checks the action again.
 */
package com.belvaren.marlinweather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ReportReceiver extends BroadcastReceiver {
    final MarlinWeatherActivity activity;

    ReportReceiver(MarlinWeatherActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        activity.showNewReportDialog(intent);
    }
}
