package com.belvaren.ui;

/**
 * Same effect as NewWeatherIconRunnable: newWeatherIcon in the top slot of weatherButton.
 */
class NewWeatherIconAltRunnable implements Runnable {
    final HomeActivity activity;

    NewWeatherIconAltRunnable(HomeActivity homeActivity) {
        this.activity = homeActivity;
    }

    @Override
    public void run() {
        this.activity.weatherButton.setCompoundDrawables(null, this.activity.newWeatherIcon, null, null);
    }
}
