/*
 * Stops location updates when the activity's client exists and is running. Config files are then
 * imported in every case.
 */
package com.belvaren.ui;

class HomeStopSensorTask implements Runnable {
    final HomeActivity activity;

    HomeStopSensorTask(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (null != activity.cmClient) {
            if (activity.cmClient.isRunning()) {
                activity.cmClient.stopLocationUpdates();
            }
        }
        activity.importConfigFiles();
    }
}
