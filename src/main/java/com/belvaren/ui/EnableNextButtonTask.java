/*
 * Logs a debug line and then enables the registration screen's NEXT button. This is a view change,
 * so it needs the UI thread.
 */
package com.belvaren.ui;

import com.belvaren.log.AppLogger;

/**
 * This task should run on UI thread
 */
class EnableNextButtonTask implements Runnable {

    final RegistrationActivity activity;


    EnableNextButtonTask(RegistrationActivity activity) {
        this.activity = activity;
    }


    @Override
    public void run() {
        AppLogger.debug(RegistrationActivity.TAG, "Thorium connected, set NEXT button as enabled");

        activity.nextButton.setEnabled(true);
    }
}
