/*
 * Starts DataConsumptionPeriodicService for every broadcast received. The action and extras are
 * never inspected.
 */
package com.belvaren.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belvaren.log.AppLogger;
import com.belvaren.service.DataConsumptionPeriodicService;

public class DataConsumptionPeriodicCheckingReceiver extends BroadcastReceiver {

    private static final String TAG = DataConsumptionPeriodicCheckingReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLogger.debug(TAG, "Received an intent.");

        Intent serviceIntent = new Intent(context, DataConsumptionPeriodicService.class);
        AppLogger.debug(TAG, "Start data consumption service.");
        // If the service is already running, this delivers another start request to it instead of
        // creating a second instance.
        context.startService(serviceIntent);
    }
}
