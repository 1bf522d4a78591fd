/*
 * Runs on the UI thread to show one GPS fix on the home screen. It reaches the activity through
 * the listener that created it and writes latitude, longitude, date, time, speed in knots and
 * bearing into the activity's views. It then marks GPS as active and saves the GPS fields, and it
 * keeps the speed info on the activity for later use.
 */
package com.belvaren.ui;

import android.location.Location;

import com.belvaren.prefs.MultiProcessPreferences;
import com.belvaren.util.FormatUtils;
import com.belvaren_marlin.R;

import java.util.Date;

/**
 * Shows a new GPS location on the home screen, run on the UI thread
 */
class LocationUpdateTask2 implements Runnable {

    final Location location;
    final HomeLocationListener listener;


    LocationUpdateTask2(HomeLocationListener listener, Location location){
        this.listener = listener;
        this.location = location;
    }

    @Override
    public void run() {
        HomeActivity activity = this.listener.activity;

        // The preferences instance is fetched again on every fix and stored on the activity.
        activity.sharedPrefs = MultiProcessPreferences.getInstance(activity.getApplicationContext());

        activity.updateGpsText("" + location.getLatitude(), ""+ location.getLongitude());
        Date recentPositionDate =  new Date(location.getTime());

        String formattedGpsDate = FormatUtils.formatDateWithOptions(listener.activity.getApplicationContext(), recentPositionDate, true, true);
        String formattedGpsTime =  FormatUtils.formatTime(recentPositionDate, true);

        // speed converted from m/s to knots
        FormatUtils.SpeedInfo speedInfo = FormatUtils.getSpeedInfo(activity.getApplicationContext(), Math.round(location.getSpeed() * 1.94384f));
        activity.speedInfo = speedInfo;
        String formattedSpeed = activity.speedInfo.text;
        String formattedBearing =  FormatUtils.formatBearing(location);

        activity.gpsDateText.setText(formattedGpsDate);
        activity.gpsTimeText.setText(formattedGpsTime);
        activity.sogText.setText(formattedSpeed);
        activity.cogText.setText(formattedBearing);

        // Display the GPS active icon
        activity.gpsIcon.setImageResource(R.drawable.icn_gps_active);

        // And the text
        activity.gpsStatusText.setText(activity.getString(R.string.text_home_gpsdevice));

        activity.saveGpsFields();
    }
}
