/*
 * Applies a GPS fix, captured as text and numbers, to the pressure fragment's views, fields and
 * preferences when run, and does nothing unless the fix is marked valid. Latitude is stored
 * shifted by +90 and a negative longitude by +360, the grid refreshes only for a non-zero fix, and
 * saveValues runs last, after every view has been updated. It sets view text, so it must run on
 * the UI thread.
 */
package com.belvaren.marlinweather.pressure;

import android.location.Location;

import com.belvaren.log.AppLogger;
import com.belvaren.util.FormatUtils;

class LocationDataUpdater implements Runnable {
    final MarlinWeatherPressureFragment fragment;
    /**
     * When false, run does nothing at all, and views, fields and preferences stay as they were.
     */
    final boolean hasValidFix;
    final String dateText;
    final String timeText;
    final String latitudeText;
    final String longitudeText;
    final int bearing;
    final float speed;

    LocationDataUpdater(MarlinWeatherPressureFragment fragment, boolean hasValidFix, String dateText, String timeText, String latitudeText, String longitudeText, int bearing, float speed) {
        this.fragment = fragment;
        this.hasValidFix = hasValidFix;
        this.dateText = dateText;
        this.timeText = timeText;
        this.latitudeText = latitudeText;
        this.longitudeText = longitudeText;
        this.bearing = bearing;
        this.speed = speed;
    }

    public void run() {
        if (this.hasValidFix) {
            // A null date or time text leaves the previous text on screen.
            if (this.dateText != null) {
                fragment.dateView.setText(this.dateText);
            }
            if (this.timeText != null) {
                fragment.timeView.setText(this.timeText);
            }
            // Both coordinate texts must parse as decimal numbers. For example, -33.5 and 151.2
            // store 56.5 and 151.2, and a longitude of -73.5 would store 286.5.
            fragment.latitude = Double.parseDouble(this.latitudeText);
            fragment.longitude = Double.parseDouble(this.longitudeText);
            if (fragment.longitude < 0.0d) {
                fragment.longitude += 360.0d;
            }

            fragment.latitude += 90.0d;
            fragment.courseDegrees = this.bearing;
            fragment.preferences.setVesselCourse(fragment.courseDegrees);
            fragment.preferences.setVesselLatitude(String.valueOf(fragment.latitude));
            fragment.preferences.setVesselLongitude(String.valueOf(fragment.longitude));
            // The unshifted fix decides, so an empty 0,0 fix does not refresh the grid.
            if ((Double.parseDouble(this.latitudeText) != 0.0d || Double.parseDouble(this.longitudeText) != 0.0d)) {
                fragment.refreshGrid();
            }
            AppLogger.debug(MarlinWeatherPressureFragment.TAG, "Home Activity lat" + Location.convert(Double.parseDouble(this.latitudeText), Location.FORMAT_DEGREES));
            AppLogger.debug(MarlinWeatherPressureFragment.TAG, "Home Activity long" + Location.convert(Double.parseDouble(this.longitudeText), Location.FORMAT_DEGREES));
            AppLogger.debug(MarlinWeatherPressureFragment.TAG, "Home Activity sog" + String.valueOf(this.speed));
            AppLogger.debug(MarlinWeatherPressureFragment.TAG, "Home Activity cog" + String.valueOf(this.bearing));

            // The display gets the raw texts, not the shifted fields.
            fragment.displayCoordinates(this.latitudeText, this.longitudeText);
            // Speed is passed to getSpeedInfo unconverted, as it arrived.
            String speedText = FormatUtils.getSpeedInfo(fragment.context, this.speed).text;
            fragment.speedView.setText(speedText);
            String bearingText = FormatUtils.formatBearingDegrees(this.bearing);
            fragment.courseView.setText(bearingText);
            fragment.saveValues();
        }

    }

}
