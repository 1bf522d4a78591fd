package com.belvaren.ui;

/**
 * Turns home loading off. Must run on the UI thread.
 */
class DisableHomeLoadingRunnable implements Runnable {
    final HomeActivity activity;

    DisableHomeLoadingRunnable(HomeActivity homeActivity) {
        this.activity = homeActivity;
    }

    @Override
    public void run() {
        this.activity.setHomeLoading(false);
    }
}
