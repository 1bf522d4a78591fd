/*
 * Runnable that applies one GPS fix, given as text fields with course and speed, to the wave
 * fragment. When a fix is present it fills date and time and stores the shifted ship position and
 * the course on the fragment and in preferences. It then draws the ship and refreshes the
 * coordinate mode. Last, it shows coordinates, speed and course and saves values. Without a fix it
 * does nothing.
 */
package com.belvaren.marlinweather.wave;

import android.location.Location;

import com.belvaren.log.AppLogger;
import com.belvaren.util.FormatUtils;

class ShipPositionUpdateTask implements Runnable {
    final MarlinWeatherWaveFragment fragment;
    final boolean hasFix;
    final String dateText;
    final String timeText;
    final String latitudeText;
    final String longitudeText;
    final int course;
    final float speed;

    ShipPositionUpdateTask(MarlinWeatherWaveFragment fragment, boolean hasFix, String dateText, String timeText, String latitudeText, String longitudeText, int course, float speed) {
        this.fragment = fragment;
        this.hasFix = hasFix;
        this.dateText = dateText;
        this.timeText = timeText;
        this.latitudeText = latitudeText;
        this.longitudeText = longitudeText;
        this.course = course;
        this.speed = speed;
    }

    @Override
    public void run() {
        // A null date or time keeps the previous text; both coordinate strings must parse as
        // numbers, or parseDouble throws before anything is stored.
        if (hasFix) {
            if (dateText != null)
                fragment.dateView.setText(dateText);
            if (timeText != null)
                fragment.timeView.setText(timeText);

            // Example: latitude '-10.5' and longitude '-70.25' end up stored as 79.5 and 289.75.
            fragment.shipLatitude = Double.parseDouble(latitudeText);
            fragment.shipLongitude = Double.parseDouble(longitudeText);

            // Longitude is kept in 0 to 360 and latitude is shifted by +90, the same form the
            // typhoon screen puts into preferences.
            if (fragment.shipLongitude < 0) {
                fragment.shipLongitude += 360;
            }
            fragment.shipLatitude = fragment.shipLatitude + 90;

            fragment.courseDegrees = course;

            fragment.preferences.setVesselCourse(fragment.courseDegrees);
            fragment.preferences.setVesselLatitude(String.valueOf(fragment.shipLatitude));
            fragment.preferences.setVesselLongitude(String.valueOf(fragment.shipLongitude));

            // After the shift this is false only for a raw fix at latitude -90, longitude 0.
            // drawShip runs here, before coordinateFormat is refreshed further down.
            if (fragment.shipLatitude != 0.0 || fragment.shipLongitude != 0.0) {
                AppLogger.debug(MarlinWeatherWaveFragment.TAG, "drawWavesShip pointL updateThoriumInfo");
                fragment.drawShip();
            }
            AppLogger.debug(MarlinWeatherWaveFragment.TAG, "Marlin Weather Waves shipLatitude" + fragment.shipLatitude);
            AppLogger.debug(MarlinWeatherWaveFragment.TAG, "Marlin Weather Waves shipLongitude" + fragment.shipLongitude);
            // These log lines parse the raw text again, so they show the original signed values,
            // not the shifted fields.
            AppLogger.debug(MarlinWeatherWaveFragment.TAG, "Marlin Weather Waves lat" + Location.convert(Double.parseDouble(latitudeText), Location.FORMAT_DEGREES));
            AppLogger.debug(MarlinWeatherWaveFragment.TAG, "Marlin Weather Waves long" + Location.convert(Double.parseDouble(longitudeText), Location.FORMAT_DEGREES));
            AppLogger.debug(MarlinWeatherWaveFragment.TAG, "Marlin Weather Waves sog" + String.valueOf(speed));
            AppLogger.debug(MarlinWeatherWaveFragment.TAG, "Marlin Weather Waves cog" + String.valueOf(course));
            fragment.coordinateFormat = fragment.settings.getLocationMode();

            // Coordinate labels are built from the raw signed text, not from the shifted fields.
            fragment.showCoordinateText(latitudeText, longitudeText);
            // speed is formatted as passed in, with no unit conversion, unlike the Location-based
            // task, which converts m/s to knots first.
            String speedInfo = FormatUtils.getSpeedInfo(fragment.context, speed).text;
            String courseInfo = FormatUtils.formatBearingDegrees(course);
            fragment.speedView.setText(speedInfo);
            fragment.courseView.setText(courseInfo);

            // Values are saved last, after every view and preference has been updated for this
            // fix.
            fragment.saveValues();
        }
    }
}
