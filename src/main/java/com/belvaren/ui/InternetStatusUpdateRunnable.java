package com.belvaren.ui;

/**
 * Updates the internet status once. Must run on the UI thread.
 */
class InternetStatusUpdateRunnable implements Runnable {
    final HomeActivity activity;

    InternetStatusUpdateRunnable(HomeActivity homeActivity) {
        this.activity = homeActivity;
    }

    @Override
    public void run() {
        this.activity.updateInternetStatus(false);
    }
}
