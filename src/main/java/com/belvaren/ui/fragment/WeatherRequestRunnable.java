/*
 * Stops the fragment's location updates when run, but only if its location manager exists and is
 * currently running.
 */
package com.belvaren.ui.fragment;

class WeatherRequestRunnable implements Runnable {
    final WeatherNewRequestFragment fragment;

    WeatherRequestRunnable(WeatherNewRequestFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (fragment.locationManager != null && fragment.locationManager.isRunning()) {
            fragment.locationManager.stopLocationUpdates();
        }
    }
}
