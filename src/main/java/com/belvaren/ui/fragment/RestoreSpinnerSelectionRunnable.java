/*
 * Runnable that reapplies saved area, sub-area and zone positions from the fragment's preferences
 * to its three spinners. Each position is applied only when it is below that spinner's current
 * item count, so a saved index past the end of a shorter list is skipped.
 */
package com.belvaren.ui.fragment;

/**
 * Restores the saved selections of the area, sub-area and zone spinners
 */
class RestoreSpinnerSelectionRunnable implements Runnable {
    final WeatherNewRequestFragment fragment;

    RestoreSpinnerSelectionRunnable(WeatherNewRequestFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        int area = fragment.preferences.getOffshoreAreaPosition();
        int subArea = fragment.preferences.getOffshoreSubareaPosition();
        int zone = fragment.preferences.getOffshoreZonePosition();

        if (area < fragment.areaSpinner.getCount()) {
            fragment.areaSpinner.setSelection(area);
        }

        if (subArea < fragment.subAreaSpinner.getCount()) {
            fragment.subAreaSpinner.setSelection(subArea);
        }

        if (zone < fragment.zoneSpinner.getCount()) {
            fragment.zoneSpinner.setSelection(zone);
        }
    }
}
