package com.belvaren.marlinweather.pressure;

import android.view.View;

/**
 * Opens the pressure scale dialog on click. The clicked view is not used.
 */
class MenuClickListener implements View.OnClickListener {
    final MarlinWeatherPressureFragment fragment;

    MenuClickListener(MarlinWeatherPressureFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View view) {
        this.fragment.stopReporting();
    }

}
