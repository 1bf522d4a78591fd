/*
 * Delayed task posted by onLocationUpdate that requests sending status only when the activity's
 * client exists and is connected.
 */
package com.belvaren.marlinweather;

class RefreshRunnable implements Runnable {
    final MarlinWeatherActivity activity;

    RefreshRunnable(MarlinWeatherActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if((activity.reportController != null)&&(activity.reportController.isConnected())) {
            activity.reportController.requestSendingStatus();
        }
    }
}
