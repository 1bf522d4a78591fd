package com.belvaren.ui.fragment;

/**
 * Requests the sending status when the location manager is connected
 */
class SendingStatusRefresher implements Runnable {
    final WeatherNewRequestFragment fragment;

    SendingStatusRefresher(WeatherNewRequestFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {

        // Does nothing while the location manager is absent or not connected. This runnable does
        // not retry.
        if (fragment.locationManager != null && fragment.locationManager.isConnected()) {
            fragment.locationManager.requestSendingStatus();
        }

    }
}
