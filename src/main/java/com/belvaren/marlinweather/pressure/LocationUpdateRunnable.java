/*
 * Applies an Android Location directly to the pressure fragment when run. It displays the raw
 * coordinates, stores the shifted latitude and longitude in fields and preferences, refreshes the
 * grid for a non-zero fix, then fills in date, time, speed and course and saves. It follows the
 * same steps as LocationDataUpdater, but it takes date and time from the fix timestamp and has no
 * validity flag.
 */
package com.belvaren.marlinweather.pressure;

import android.location.Location;

import com.belvaren.util.FormatUtils;

import java.util.Date;

class LocationUpdateRunnable implements Runnable {
    final MarlinWeatherPressureFragment fragment;
    final Location location;

    LocationUpdateRunnable(MarlinWeatherPressureFragment fragment, Location location) {
        this.fragment = fragment;
        this.location = location;
    }

    /**
     * Shifts the coordinates the same way as LocationDataUpdater, so preferences get the same
     * ranges.
     */
    public void run() {
        fragment.displayCoordinates("" + this.location.getLatitude(), "" + this.location.getLongitude());
        fragment.latitude = this.location.getLatitude();
        fragment.longitude = this.location.getLongitude();
        if (fragment.longitude < 0.0d) {
            fragment.longitude += 360.0d;
        }

        fragment.latitude += 90.0d;
        fragment.courseDegrees = this.location.getBearing();
        fragment.preferences.setVesselCourse(fragment.courseDegrees);
        fragment.preferences.setVesselLatitude(String.valueOf(fragment.latitude));
        fragment.preferences.setVesselLongitude(String.valueOf(fragment.longitude));
        // This checks the raw Location values, so a fix at exactly 0,0 still stores its values but
        // skips the grid refresh.
        if ((this.location.getLatitude() != 0.0d || this.location.getLongitude() != 0.0d)) {
            fragment.refreshGrid();
        }

        Date date = new Date(this.location.getTime());
        String dateText = FormatUtils.formatDateWithOptions(fragment.getActivity(), date, true, true);
        String timeText = FormatUtils.formatTime(date, true);
        fragment.dateView.setText(dateText);
        fragment.timeView.setText(timeText);
        // Location speed is in metres per second, and multiplying by 1.94384 gives knots, rounded
        // to a whole number. For example, 5 m/s becomes 9.7192 and then 10.
        int speedInKnots = Math.round(this.location.getSpeed() * 1.94384f);
        String speedText = FormatUtils.getSpeedInfo(fragment.context, speedInKnots).text;
        String bearingText = FormatUtils.formatBearing(this.location);
        fragment.speedView.setText(speedText);
        fragment.courseView.setText(bearingText);
        fragment.saveValues();
    }

}
