/*
 * Writes a fixed "connected" message into the test activity's status text when run.
 */
package com.belvaren.ui;

class CmConnectedRunnable implements Runnable {
    final CMTestActivity activity;

    CmConnectedRunnable(CMTestActivity cMTestActivity) {
        this.activity = cMTestActivity;
    }

    @Override
    public void run() {
        this.activity.statusText.setText("Connected to CM");
    }
}
