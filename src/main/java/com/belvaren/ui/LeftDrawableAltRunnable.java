package com.belvaren.ui;

/**
 * Same effect as LeftDrawableRunnable: newWeatherIcon in the top slot of weatherButton.
 */
class LeftDrawableAltRunnable implements Runnable {
    final HomeActivity activity;

    LeftDrawableAltRunnable(HomeActivity homeActivity) {
        this.activity = homeActivity;
    }

    @Override
    public void run() {
        this.activity.weatherButton.setCompoundDrawables(null, this.activity.newWeatherIcon, null, null);
    }
}
