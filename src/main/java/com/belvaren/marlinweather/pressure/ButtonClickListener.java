package com.belvaren.marlinweather.pressure;

import android.view.View;

/**
 * Forwards any click to pauseReporting, which opens the beacon info dialog. The view is ignored.
 */
class ButtonClickListener implements View.OnClickListener {
    final MarlinWeatherPressureFragment fragment;

    ButtonClickListener(MarlinWeatherPressureFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View view) {
        this.fragment.pauseReporting();

    }

}
