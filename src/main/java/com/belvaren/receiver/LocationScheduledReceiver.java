/*
 * Hands every broadcast it receives to LocationPeriodicService.start without checking the intent's
 * action, so each delivery triggers one start call.
 */
package com.belvaren.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belvaren.service.LocationPeriodicService;

/**
 * The scheduled location alarm broadcast receiver.
 *
 */
public class LocationScheduledReceiver extends BroadcastReceiver {

    private static final String TAG = LocationScheduledReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Received an intent.");

        LocationPeriodicService.start(context);
    }
}
