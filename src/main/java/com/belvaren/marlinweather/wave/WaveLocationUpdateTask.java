/*
 * Runnable that applies an android.location.Location fix to the wave fragment. It reads the
 * coordinate mode from user settings and shows the raw coordinates. It stores the shifted ship
 * position and bearing on the fragment and in preferences and draws the ship when the shifted
 * position is not 0,0. It then fills date, time, speed and course text and saves values.
 */
package com.belvaren.marlinweather.wave;

import android.location.Location;

import com.belvaren.log.AppLogger;
import com.belvaren.settings.UserSettings;
import com.belvaren.util.FormatUtils;

import java.util.Date;

class WaveLocationUpdateTask implements Runnable {
    final MarlinWeatherWaveFragment fragment;
    final Location location;

    WaveLocationUpdateTask(MarlinWeatherWaveFragment fragment, Location location) {
        this.fragment = fragment;
        this.location = location;
    }

    @Override
    public void run() {
        // The settings are reached through the host activity, so the fragment must be attached
        // when this runs, or getActivity() returns null.
        fragment.coordinateFormat = UserSettings.getInstance(fragment.getActivity().getApplicationContext()).getLocationMode();
        fragment.showCoordinateText(location.getLatitude() + "", location.getLongitude() + "");

        fragment.shipLatitude = location.getLatitude();
        fragment.shipLongitude = location.getLongitude();
        if (fragment.shipLongitude < 0) {
            fragment.shipLongitude += 360;
        }
        fragment.shipLatitude = fragment.shipLatitude + 90;
        fragment.courseDegrees = location.getBearing();

        fragment.preferences.setVesselCourse(fragment.courseDegrees);
        fragment.preferences.setVesselLatitude(String.valueOf(fragment.shipLatitude));
        fragment.preferences.setVesselLongitude(String.valueOf(fragment.shipLongitude));

        // Example: a raw fix at 0,0 becomes 90,0 after the shift and is still drawn.
        if (fragment.shipLatitude != 0.0 || fragment.shipLongitude != 0.0) {
            AppLogger.debug(MarlinWeatherWaveFragment.TAG, "drawWavesShip pointL LocationListener ");
            fragment.drawShip();
        }

        Date time = new Date(location.getTime());
        String date = FormatUtils.formatDateWithOptions(fragment.getActivity(), time, true, true);
        String gpsTime = FormatUtils.formatTime(time, true);
        fragment.dateView.setText(date);
        fragment.timeView.setText(gpsTime);

        // m/s to knots
        String sog = FormatUtils.getSpeedInfo(fragment.context, Math.round(location.getSpeed() * 1.94384F)).text;
        // Speed is rounded to whole knots: 1 m/s gives Math.round(1.94384) = 2.
        fragment.speedView.setText(sog);

        String cog = FormatUtils.formatBearing(location);
        fragment.courseView.setText(cog);
        AppLogger.debug(MarlinWeatherWaveFragment.TAG, "cog " + location.getBearing());

        fragment.saveValues();
    }
}
