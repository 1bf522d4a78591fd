/*
 * Asks HomeActivity's service client for the sending status when run, but only if the client
 * exists and is connected; otherwise it does nothing.
 */
package com.belvaren.ui;

import com.belvaren.log.AppLogger;

class RefreshRunnable implements Runnable {
    final HomeActivity homeActivity;

    RefreshRunnable(HomeActivity homeActivity) {
        this.homeActivity = homeActivity;
    }

    @Override
    public void run() {
        if (homeActivity.cmClient != null && homeActivity.cmClient.isConnected()) {
            AppLogger.debug(HomeActivity.TAG, "RSSI : getTstStatus from CheckMailbox");
            homeActivity.cmClient.requestSendingStatus();
        }
    }
}
