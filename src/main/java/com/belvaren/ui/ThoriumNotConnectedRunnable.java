/*
 * Updates the test screen for a connection event. The id field always shows the status value.
 * Event 0 marks the connection as connected, and event 1 marks it as disconnected and logs it. Any
 * other event changes only the id field.
 */
package com.belvaren.ui;

import com.belvaren.log.AppLogger;

class ThoriumNotConnectedRunnable implements Runnable {
    final CMTestActivity activity;
    final int status;
    final int eventType;

    ThoriumNotConnectedRunnable(CMTestActivity cMTestActivity, int status, int eventType) {
        this.activity = cMTestActivity;
        this.status = status;
        this.eventType = eventType;
    }

    @Override
    public void run() {
        this.activity.thoriumIdText.setText(String.valueOf(this.status));
        if (eventType == 0) {
            this.activity.statusText.setText("Connected to Thorium: " + this.status);
            this.activity.thoriumIdText.setText(String.valueOf(this.status));
            this.activity.thoriumStatusText.setText("Connected");
        } else if (eventType == 1) {
            this.activity.statusText.setText("Thorium not connected");
            this.activity.thoriumStatusText.setText("Disconnected");
            // Only the not-connected case writes a log line.
            AppLogger.debug(CMTestActivity.TAG, "Thorium not connected");
        }
    }
}
