package com.belvaren.marlinweather.wave;

import android.view.View;

class WaveTypeClickListener implements View.OnClickListener {
    final MarlinWeatherWaveFragment fragment;

    WaveTypeClickListener(MarlinWeatherWaveFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // Always selects wave type 2, whichever view was clicked.
        fragment.selectWaveType(2);
    }
}
