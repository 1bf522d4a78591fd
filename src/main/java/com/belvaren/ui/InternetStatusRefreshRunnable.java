package com.belvaren.ui;

/**
 * Updates the internet status and schedules the next update. Must run on the UI thread.
 */
class InternetStatusRefreshRunnable implements Runnable {
    final HomeActivity activity;

    InternetStatusRefreshRunnable(HomeActivity homeActivity) {
        this.activity = homeActivity;
    }

    @Override
    public void run() {
        this.activity.updateInternetStatus(true);
    }
}
