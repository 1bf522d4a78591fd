package com.belvaren.ui;

/**
 * Refreshes the home screen on whichever thread runs it.
 */
class HomeRefreshRunnable implements Runnable {
    final HomeActivity activity;

    HomeRefreshRunnable(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.refreshHome();
    }
}
