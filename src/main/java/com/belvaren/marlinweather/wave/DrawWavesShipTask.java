/*
 * Runnable that logs a debug line and calls the wave fragment's drawShip; unlike the update tasks,
 * it draws without checking the stored position.
 */
package com.belvaren.marlinweather.wave;

import com.belvaren.log.AppLogger;

class DrawWavesShipTask implements Runnable {
    final MarlinWeatherWaveFragment fragment;

    DrawWavesShipTask(MarlinWeatherWaveFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        AppLogger.debug(MarlinWeatherWaveFragment.TAG, "drawWavesShip");
        fragment.drawShip();
    }
}
