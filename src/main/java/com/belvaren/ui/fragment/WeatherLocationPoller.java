/*
 * Fills the latitude and longitude fields of WeatherNewRequestFragment from the last known
 * position, preferring getLastLocationCoords over getLastLocation. When neither is available and
 * the progress dialog is still up, it schedules locationTimeoutTask to run after five seconds and
 * shows nothing. Once coordinates are shown, it closes the progress dialog.
 */
package com.belvaren.ui.fragment;

import com.belvaren.log.AppLogger;

class WeatherLocationPoller implements Runnable {
    final WeatherNewRequestFragment fragment;

    WeatherLocationPoller(WeatherNewRequestFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * This displays the absolute coordinates of the current location in the latitude and longitude
     * fields and selects the matching hemisphere in the spinners.
     */
    void displayCoordinates(double[] location) {
        // If either field is null nothing is written, and the spinners are left unchanged as well.
        if (fragment.latitudeField != null && fragment.longitudeField != null) {
            String latString = new String("" + Math.abs(location[0]));
            // Text longer than eight characters is cut to seven: 12.3456789 becomes 12.3456, while
            // 12.34567, which has eight characters, is kept as is.
            String shortLat = latString.length() > 8 ? latString.substring(0, 7) : latString;
            fragment.latitudeField.setText(shortLat);
            fragment.latitudeField.setError(null);

            String longString = new String("" + Math.abs(location[1]));
            String shortLong = longString.length() > 8 ? longString.substring(0, 7) : longString;
            fragment.longitudeField.setText(shortLong);
            fragment.longitudeField.setError(null);

            if (fragment.latSpinner != null) {
                // The fields hold absolute values, so the sign goes to the spinner: a negative
                // value selects position 1, and zero or positive selects 0. For example, -33.9
                // shows 33.9 with position 1.
                if (location[0] < 0) {
                    fragment.latSpinner.setSelection(1, true);
                } else
                    fragment.latSpinner.setSelection(0, true);
            }

            if (fragment.longSpinner != null) {
                if (location[1] < 0) {
                    fragment.longSpinner.setSelection(1, true);
                } else
                    fragment.longSpinner.setSelection(0, true);
            }
        }
    }

    @Override
    public void run() {

        if (fragment.locationManager == null) {
            return;
        }

        double[] thoriumLocation = fragment.locationManager.getLastLocationCoords();
        double[] gpsLocation = fragment.locationManager.getLastLocation();
        if (thoriumLocation == null && gpsLocation == null) {

            if ((fragment.progressDialog != null) && fragment.progressDialog.isShowing()) {
                AppLogger.debug("WeatherNewRequestFragment", "populateLocation: Location still null, RETRYING");

                // Posted only while the progress dialog is showing; the method then returns below
                // without displaying anything.
                fragment.handler.postDelayed(fragment.locationTimeoutTask, 5000);
            }
        }

        // Prefer the Thorium location over the GPS location.
        if (thoriumLocation != null) {
            AppLogger.debug("WeatherNewRequestFragment", "populateLocation: Thorium location not null");
            displayCoordinates(thoriumLocation);
        } else if (gpsLocation != null) {
            AppLogger.debug("WeatherNewRequestFragment", "populateLocation: GPS location not null");
            displayCoordinates(gpsLocation);
        } else {
            // If both are null then nothing can be done.
            return;
        }

        // Reached only after coordinates were displayed, so the dialog closes only on success.
        if ((fragment.progressDialog != null) && fragment.progressDialog.isShowing()) {
            fragment.progressDialog.dismiss();
        }
    }
}
