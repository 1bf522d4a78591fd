/*
 * Receives location updates for the home screen. Fixes with a positive timestamp are logged and
 * handed to a LocationUpdateTask2 on the UI thread; other fixes only redisplay the existing data.
 * The provider and status callbacks do nothing.
 */
package com.belvaren.ui;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.belvaren.log.AppLogger;

class HomeLocationListener implements LocationListener {

    final HomeActivity activity;


    HomeLocationListener(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLocationChanged(Location location) {

        // A time of 0 or less is treated as no usable fix.
        if (location.getTime() > 0) {
            AppLogger.debug(HomeActivity.TAG, "New GPS location " + location.getLatitude() + " " + location.getLongitude());

            activity.runOnUiThread(new LocationUpdateTask2(this, location));

        } else {
            activity.refreshDataDisplay();
        }
    }  // onLocationChanged

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {}
}
