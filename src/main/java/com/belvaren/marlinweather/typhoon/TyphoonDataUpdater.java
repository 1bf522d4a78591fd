/*
 * Runnable that applies one GPS fix, given as text fields plus speed and course, to the typhoon
 * fragment's screen and shared state. When a fix is present it fills date and time and stores the
 * ship position and course on the fragment and in preferences. The stored position is shifted:
 * longitude into 0 to 360 and latitude plus 90. It then shows the coordinates, speed and course
 * and saves values. Last, it clears the map and its animators and redraws the grid from the
 * fragment's alerts. Without a fix it does nothing.
 */
package com.belvaren.marlinweather.typhoon;

import android.location.Location;

import com.belvaren.log.AppLogger;
import com.belvaren.util.FormatUtils;

class TyphoonDataUpdater implements Runnable {
    final TyphoonFragment fragment;

    final boolean hasFix;
    final String dateText;
    final String timeText;
    final String latitudeText;
    final String longitudeText;
    final float speed;
    final int course;

    TyphoonDataUpdater(TyphoonFragment fragment, boolean hasFix, String dateText, String timeText, String latitudeText, String longitudeText, float speed, int course) {
        this.fragment = fragment;
        this.hasFix = hasFix;
        this.dateText = dateText;
        this.timeText = timeText;
        this.latitudeText = latitudeText;
        this.longitudeText = longitudeText;
        this.speed = speed;
        this.course = course;
    }

    @Override
    public void run() {
        // A null date or time keeps the previous text; both coordinate strings must parse as
        // numbers, or parseDouble throws before any position is stored.
        if (hasFix) {

            if (dateText != null)
                fragment.homeGpsDate.setText(dateText);
            if (timeText != null)
                fragment.homeGpsTime.setText(timeText);

            AppLogger.debug(TyphoonFragment.TAG, "Marlin Weather  lat" +  Location.convert(Double.parseDouble(latitudeText), Location.FORMAT_DEGREES) );
            AppLogger.debug(TyphoonFragment.TAG, "Marlin Weather  long" + Location.convert(Double.parseDouble(longitudeText),Location.FORMAT_DEGREES));
            AppLogger.debug(TyphoonFragment.TAG, "Marlin Weather  sog" + String.valueOf(speed));
            AppLogger.debug(TyphoonFragment.TAG, "Marlin Weather  cog" + String.valueOf(course) );
            fragment.unitCode = fragment.unitSettings.getLocationMode();

            fragment.shipLatitude = Double.parseDouble(latitudeText);
            fragment.shipLongitude = Double.parseDouble(longitudeText);

            // Example: longitude -70.5 is stored as 289.5 and latitude -10 as 80, so valid input
            // is stored as non-negative values.
            if (fragment.shipLongitude < 0) {
                fragment.shipLongitude += 360;
            } else {
                fragment.shipLongitude = fragment.shipLongitude;
            }
            fragment.shipLatitude = fragment.shipLatitude + 90;

            fragment.locationPending = false;

            fragment.courseHeading = course;

            fragment.preferences.setVesselCourse(fragment.courseHeading);
            fragment.preferences.setVesselLatitude(String.valueOf(fragment.shipLatitude));
            fragment.preferences.setVesselLongitude(String.valueOf(fragment.shipLongitude));

            fragment.showCoordinateText(latitudeText, longitudeText);
            String speedInfo = FormatUtils.getSpeedInfo(fragment.context, speed).text;
            fragment.homeSog.setText(speedInfo);

            String courseInfo = FormatUtils.formatBearingDegrees(course);
            fragment.homeCog.setText(courseInfo);

            // The map and animator list are emptied first, so the grid drawn below starts from an
            // empty map.
            fragment.typhoonMap.removeAllViews();
            fragment.animators.clear();

            fragment.saveValues();

            fragment.drawTyphoonGrid(fragment.alerts);
        }
    }
}
