package com.belvaren.ui;

/**
 *  Requests the sending status when the service client is connected.
 */

class MapRefreshRunnable implements Runnable {


    final MapActivity activity;

    MapRefreshRunnable(MapActivity actor) {
        activity = actor;
    }

    @Override
    public void run() {
        // Does nothing until the client exists and is connected, so it can run before binding
        // completes.
        if (activity.thoriumClient != null && activity.thoriumClient.isConnected()) {
            activity.thoriumClient.requestSendingStatus();
        }
    }

}
