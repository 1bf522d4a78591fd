/*
 * Puts the new weather icon in the top drawable slot of the weather button, but only when the
 * weather preference returns true.
 */
package com.belvaren.ui;

class ConditionalDrawableRunnable implements Runnable {
    final HomeActivity activity;

    ConditionalDrawableRunnable(HomeActivity homeActivity) {
        this.activity = homeActivity;
    }

    @Override
    public void run() {
        if (this.activity.marlinWeatherPrefs.getMarlinWeather()) {
            this.activity.marlinWeatherButton.setCompoundDrawables(null, this.activity.newMarlinWeatherIcon, null, null);
        }
    }
}
