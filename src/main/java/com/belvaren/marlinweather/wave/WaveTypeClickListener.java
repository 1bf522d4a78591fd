package com.belvaren.marlinweather.wave;

import android.view.View;

class WaveTypeClickListener implements View.OnClickListener {
    final MarlinWeatherWaveFragment fragment;

    WaveTypeClickListener(MarlinWeatherWaveFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // Always selects tab 2, the typhoon tab, whichever view was clicked.
        fragment.getHostActivity().getSupportActionBar().setSelectedNavigationItem(2);
    }
}
