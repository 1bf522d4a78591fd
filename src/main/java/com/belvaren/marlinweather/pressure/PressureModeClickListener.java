package com.belvaren.marlinweather.pressure;

import android.view.View;

/**
 * Every click requests mode 2, whichever view was clicked.
 */
class PressureModeClickListener implements View.OnClickListener {
    final MarlinWeatherPressureFragment fragment;

    PressureModeClickListener(MarlinWeatherPressureFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View view) {
        this.fragment.switchMode(2);
    }

}
