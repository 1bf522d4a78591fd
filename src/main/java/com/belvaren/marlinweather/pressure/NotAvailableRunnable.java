/*
 * Replaces the text of the fragment's latitude, longitude, speed, course, date and time views with
 * the long not-available string. It changes no fields or preferences, only view text, so it must
 * run on the UI thread.
 */
package com.belvaren.marlinweather.pressure;

import com.belvaren_marlin.R;

class NotAvailableRunnable implements Runnable {
    final MarlinWeatherPressureFragment fragment;

    NotAvailableRunnable(MarlinWeatherPressureFragment fragment) {
        this.fragment = fragment;
    }

    public void run() {
        String naText = fragment.getString(R.string.not_available_long);
        fragment.latView.setText(naText);
        fragment.longView.setText(naText);
        fragment.speedView.setText(naText);
        fragment.courseView.setText(naText);
        fragment.dateView.setText(naText);
        fragment.timeView.setText(naText);
    }

}
