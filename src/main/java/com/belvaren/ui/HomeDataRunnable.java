/*
 * Fills the home screen GPS fields when run. Outside demo mode, all six fields get the long "not
 * available" text. In demo mode, the fields show the current time, a zero speed in knots, and
 * fixed heading and position strings.
 */
package com.belvaren.ui;

import com.belvaren_marlin.R;

import java.util.Date;

class HomeDataRunnable implements Runnable {
    final HomeActivity activity;

    HomeDataRunnable(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Check if we are in demo mode
        if (!HomeActivity.isDemoMode) {
            String notAvailable = activity.getString(R.string.not_available_long);
            activity.setGpsFields(notAvailable, notAvailable, notAvailable,
                                             notAvailable, notAvailable, notAvailable);
        }
        // Else show fixed demo values
        else {
            // A new Date is taken on each run, so every run shows the time at which it ran.
            Date date = new Date();
            String speed = "0 " + activity.getString(R.string.knots);
            activity.setGpsFieldsFromDate(date, speed, "228 (SW)", "14.6042 N",
                                             "120.9822 E");
        }
    }
}
