package com.belvaren.ui;

/**
 * Updates the internet status and schedules the next update. Must run on the UI thread.
 */
class EnableHomeLoadingRunnable implements Runnable {
    final HomeActivity activity;

    EnableHomeLoadingRunnable(HomeActivity homeActivity) {
        this.activity = homeActivity;
    }

    @Override
    public void run() {
        this.activity.updateInternetStatus(true);
    }
}
