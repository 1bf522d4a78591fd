package com.belvaren.ui;

/**
 * Turns home loading on. Must run on the UI thread.
 */
class EnableHomeLoadingRunnable implements Runnable {
    final HomeActivity activity;

    EnableHomeLoadingRunnable(HomeActivity homeActivity) {
        this.activity = homeActivity;
    }

    @Override
    public void run() {
        this.activity.setHomeLoading(true);
    }
}
