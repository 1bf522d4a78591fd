package com.belvaren.marlinweather.wave;

import android.view.View;

class WaveRefreshClickListener implements View.OnClickListener {
    final MarlinWeatherWaveFragment fragment;

    WaveRefreshClickListener(MarlinWeatherWaveFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // Any click triggers a refresh of the wave fragment.
        fragment.refresh();
    }
}
