/*
 * Runnable wrapper that calls refreshGrid on the held fragment, so a grid redraw can be posted to
 * run later.
 */
package com.belvaren.marlinweather.pressure;

class FragmentRefreshRunnable implements Runnable {
    final MarlinWeatherPressureFragment fragment;

    FragmentRefreshRunnable(MarlinWeatherPressureFragment fragment) {
        this.fragment = fragment;
    }

    public void run() {
        this.fragment.refreshGrid();
    }

}
