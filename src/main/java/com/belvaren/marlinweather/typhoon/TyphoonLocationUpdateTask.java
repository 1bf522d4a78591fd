/*
 * Runnable that applies an android.location.Location fix to the typhoon fragment. It refreshes the
 * coordinate mode and shows the raw coordinates. It stores the shifted ship position and the
 * bearing on the fragment and in preferences, with longitude in 0 to 360 and latitude plus 90. It
 * then fills date, time, speed and course text, clears the map and animators, redraws the grid
 * from the fragment's alerts and saves values.
 */
package com.belvaren.marlinweather.typhoon;

import android.location.Location;

import com.belvaren.log.AppLogger;
import com.belvaren.util.FormatUtils;

import java.util.Date;

class TyphoonLocationUpdateTask implements Runnable {
    final TyphoonFragment fragment;
    final Location location;

    TyphoonLocationUpdateTask(TyphoonFragment fragment, Location location) {
        this.fragment = fragment;
        this.location = location;
    }

    @Override
    public void run() {

        fragment.unitCode = fragment.unitSettings.getLocationMode();

        fragment.showCoordinateText(location.getLatitude() + "", location.getLongitude() + "");

        fragment.shipLatitude = location.getLatitude();
        fragment.shipLongitude = location.getLongitude();
        // Example: longitude -70.5 is stored as 289.5, and latitude -10 as 80.
        if (fragment.shipLongitude < 0) {
            fragment.shipLongitude += 360;
        } else {
            fragment.shipLongitude = fragment.shipLongitude;
        }
        fragment.shipLatitude = fragment.shipLatitude + 90;


        fragment.locationPending = false;

        fragment.courseHeading = location.getBearing();

        fragment.preferences.setVesselCourse(fragment.courseHeading);
        fragment.preferences.setVesselLatitude(String.valueOf(fragment.shipLatitude));
        fragment.preferences.setVesselLongitude(String.valueOf(fragment.shipLongitude));


        // getTime() is the fix time in milliseconds since the epoch, so the fix time, not the
        // current time, is shown.
        Date time = new Date(location.getTime());
        String date = FormatUtils.formatDateWithOptions(fragment.context, time, true, true);
        String gpsTime = FormatUtils.formatTime(time, true);
        // m/s to knots
        String sog = FormatUtils.getSpeedInfo(fragment.context, Math.round(location.getSpeed() * 1.94384F)).text;
        String cog = FormatUtils.formatBearing(location);

        fragment.homeGpsDate.setText(date);
        fragment.homeGpsTime.setText(gpsTime);
        fragment.homeSog.setText(sog);
        fragment.homeCog.setText(cog);


        fragment.typhoonMap.removeAllViews();
        fragment.animators.clear();
        fragment.drawTyphoonGrid(fragment.alerts);
        AppLogger.debug(TyphoonFragment.TAG, "cog " + location.getBearing());

        fragment.saveValues();
    }
}
