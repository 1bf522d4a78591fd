/*
 * Shows a connection event on the test screen, and the id field always shows the status value.
 * Event 0 marks the connection as connected, stores the value as lastSignal and asks the client
 * for the sending status and weather. Events 1 and 2 mark a failed or closed connection. Any other
 * event changes only the id field.
 */
package com.belvaren.ui;

import com.belvaren.log.AppLogger;

class ThoriumStatusRunnable implements Runnable {
    final CMTestActivity activity;
    final int status;
    final int eventType;

    ThoriumStatusRunnable(CMTestActivity cMTestActivity, int status, int eventType) {
        this.activity = cMTestActivity;
        this.status = status;
        this.eventType = eventType;
    }

    @Override
    public void run() {
        this.activity.thoriumIdText.setText(String.valueOf(this.status));
        if (eventType != 0) {
            if (eventType == 1) {
                this.activity.statusText.setText("Connection to Thorium failed");
                this.activity.thoriumStatusText.setText("Disconnected");
                AppLogger.debug(CMTestActivity.TAG, "Connection to Thorium failed");
            } else if (eventType == 2) {
                this.activity.statusText.setText("Connection to Thorium has closed: " + this.status);
                this.activity.thoriumStatusText.setText("Disonnected");
                AppLogger.debug(CMTestActivity.TAG, "Connection to Thorium has closed: " + this.status);
            }
        } else {
            // lastSignal is updated only for event 0, so a failed or closed connection keeps the
            // previous value.
            this.activity.lastSignal = this.status;
            this.activity.statusText.setText("Connected to Thorium: " + this.status);
            this.activity.thoriumStatusText.setText("Connected");
            AppLogger.debug(CMTestActivity.TAG, "Connected to Thorium: " + this.status);
            this.activity.cmClient.requestSendingStatus();
            this.activity.cmClient.requestMarlinWeather();
        }
    }
}
