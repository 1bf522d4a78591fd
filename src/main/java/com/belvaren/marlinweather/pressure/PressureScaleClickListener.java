package com.belvaren.marlinweather.pressure;

import android.view.View;

/**
 * Opens the pressure scale dialog on click. The clicked view is not used.
 */
class PressureScaleClickListener implements View.OnClickListener {
    final MarlinWeatherPressureFragment fragment;

    PressureScaleClickListener(MarlinWeatherPressureFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View view) {
        this.fragment.stopReporting();
    }

}
