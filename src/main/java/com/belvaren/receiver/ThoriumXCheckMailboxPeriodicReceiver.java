/*
 * Starts ThoriumXCheckMailboxPeriodicService for every broadcast it receives, without looking at
 * the intent's action or extras, and logs each step through AppLogger.
 */
package com.belvaren.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belvaren.log.AppLogger;
import com.belvaren.service.ThoriumXCheckMailboxPeriodicService;

public class ThoriumXCheckMailboxPeriodicReceiver extends BroadcastReceiver {

    private static final String TAG = ThoriumXCheckMailboxPeriodicReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        AppLogger.debug(TAG, "Received an intent.");

        // The explicit intent names the service class, so the start request goes only to that
        // component.
        Intent serviceIntent = new Intent(context, ThoriumXCheckMailboxPeriodicService.class);
        AppLogger.debug(TAG, "Start ThoriumX check mailbox service.");
        context.startService(serviceIntent);
    }
}
