/*
 * Forwards each received broadcast that carries an action to FesService. It builds a service
 * intent with the same action and a copy of the received extras, and starts the service through
 * FesService.enqueueWork, which uses startForegroundService. Broadcasts with no intent or no
 * action are dropped.
 */
package com.belvaren.fes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belvaren.espresso.EspressoUtils;
import com.belvaren.log.AppLogger;

/**
 * FESBroadcastReceiver receives broadcasts and delegates the task to the {@link FesService} class.
 *
 */
public class FESBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = FESBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent != null && intent.getAction() != null) {

            String action = intent.getAction();
            // Debug logging is skipped when running under Robolectric.
            if (!EspressoUtils.isRobolectricPresent()) {
                AppLogger.debug(TAG, "onReceive: " + action);
            }

            Intent serviceIntent = new Intent(action, null, context, FesService.class);
            serviceIntent.putExtras(intent);
            FesService.enqueueWork(context, serviceIntent);
        }
    }
}
