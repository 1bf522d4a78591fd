/*
 * Writes a fixed "disconnected" message into the test activity's status text, and can be posted to
 * the UI thread.
 */
package com.belvaren.ui;

class CmDisconnectedRunnable implements Runnable {
    final CMTestActivity activity;

    CmDisconnectedRunnable(CMTestActivity cMTestActivity) {
        this.activity = cMTestActivity;
    }

    @Override
    public void run() {
        this.activity.statusText.setText("Disconnected from CM");
    }
}
