package com.belvaren.ui;

/**
 * Puts newWeatherIcon in the top slot of weatherButton. Runs on the UI thread.
 */
class LeftDrawableRunnable implements Runnable {
    final HomeActivity activity;

    LeftDrawableRunnable(HomeActivity homeActivity) {
        this.activity = homeActivity;
    }

    @Override
    public void run() {
        // setCompoundDrawables uses the drawable's existing bounds, so bounds must already be set.
        this.activity.weatherButton.setCompoundDrawables(null, this.activity.newWeatherIcon, null, null);
    }
}
