/*
 * Ends the white-list period: opens HomeActivity in a new task from the kiosk service's context,
 * then clears the service's whiteListEnabled flag.
 */
package com.belvaren.service;

import android.content.Intent;

import com.belvaren.log.AppLogger;
import com.belvaren.ui.HomeActivity;

class WhiteListTimeoutRunnable implements Runnable {

    final KioskService service;

    WhiteListTimeoutRunnable( KioskService service) {
        this.service = service;
    }

    @Override
    public void run() {
        AppLogger.debug(KioskService.TAG, "White List TIMEOUT: Exiting");

        Intent launchIntent = new Intent( service.context, HomeActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is needed when an activity is started from a context that is not
        // an activity.
        launchIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
        service.context.startActivity( launchIntent);

        service.whiteListEnabled = false;
    }
}
