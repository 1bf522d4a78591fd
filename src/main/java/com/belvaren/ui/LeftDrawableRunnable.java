package com.belvaren.ui;

/**
 * Puts leftDrawable in the top slot of leftDrawableView. Runs on the UI thread.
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
