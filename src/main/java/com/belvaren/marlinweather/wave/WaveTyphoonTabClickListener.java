package com.belvaren.marlinweather.wave;

import android.view.View;

class WaveTyphoonTabClickListener implements View.OnClickListener {
    final MarlinWeatherWaveFragment fragment;

    WaveTyphoonTabClickListener(MarlinWeatherWaveFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // Always selects tab 2, the typhoon tab, whichever view was clicked.
        fragment.getHostActivity().getSupportActionBar().setSelectedNavigationItem(2);
    }
}
