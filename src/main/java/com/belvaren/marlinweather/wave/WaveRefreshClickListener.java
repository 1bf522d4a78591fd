package com.belvaren.marlinweather.wave;

import android.view.View;

class WaveRefreshClickListener implements View.OnClickListener {
    final MarlinWeatherWaveFragment fragment;

    WaveRefreshClickListener(MarlinWeatherWaveFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // Any click opens the beacon info dialog through pauseReporting.
        fragment.pauseReporting();
    }
}
