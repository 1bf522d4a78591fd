package com.belvaren.marlinweather.pressure;

import android.view.View;

/**
 * Every click selects tab 2, the typhoon tab, whichever view was clicked.
 */
class PressureModeClickListener implements View.OnClickListener {
    final MarlinWeatherPressureFragment fragment;

    PressureModeClickListener(MarlinWeatherPressureFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View view) {
        this.fragment.getHostActivity().getSupportActionBar().setSelectedNavigationItem(2);
    }

}
