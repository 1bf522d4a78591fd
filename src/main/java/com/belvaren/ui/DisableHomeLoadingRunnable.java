package com.belvaren.ui;

/**
 * Updates the internet status once. Must run on the UI thread.
 */
class DisableHomeLoadingRunnable implements Runnable {
    final HomeActivity activity;

    DisableHomeLoadingRunnable(HomeActivity homeActivity) {
        this.activity = homeActivity;
    }

    @Override
    public void run() {
        this.activity.updateInternetStatus(false);
    }
}
