/*
 * Click listener that calls the wave fragment's stopReporting on any click, whichever view it is
 * attached to.
 */
package com.belvaren.marlinweather.wave;

import android.view.View;

class WaveViewClickListener implements View.OnClickListener {
    final MarlinWeatherWaveFragment fragment;

    WaveViewClickListener(MarlinWeatherWaveFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.stopReporting();
    }
}
