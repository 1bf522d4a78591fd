/*
 * Reconfigures the weather request form for the item chosen in the fragment's type spinner,
 * reaching directly into the fragment's package-visible fields. Position 0 shows the coordinates
 * inputs. Positions 1 to 4 hide those inputs, stop location updates, and show the locale inputs
 * with a different mix of area, sub-area and zone spinners. Because it changes views, it must run
 * on the thread that owns them.
 */
package com.belvaren.ui.fragment;

import android.view.View;

class WeatherSpinnerRunnable implements Runnable {
    /**
     * The form whose views and adapters run updates, held for the runnable's whole lifetime.
     */
    final WeatherNewRequestFragment fragment;

    WeatherSpinnerRunnable(WeatherNewRequestFragment weatherNewRequestFragment) {

        this.fragment = weatherNewRequestFragment;
    }

    @Override
    public void run() {
        // Each case returns right after its updates; a position outside 0 to 4 changes nothing.
        switch (this.fragment.typeSpinner.getSelectedItemPosition()) {
            // Location updates are left running here, unlike in every other case.
            case 0:
                this.fragment.coordinatesContainer.setVisibility(View.VISIBLE);
                this.fragment.localeContainer.setVisibility(View.GONE);
                return;
            // Only the area spinner is shown, backed by highSeasAreaAdapter instead of
            // areaAdapter, and no refresh follows.
            case 1:
                this.fragment.locationManager.stopLocationUpdates();
                this.fragment.coordinatesContainer.setVisibility(View.GONE);
                this.fragment.localeContainer.setVisibility(View.VISIBLE);
                this.fragment.subAreaLabel.setVisibility(View.GONE);
                this.fragment.subAreaSpinner.setVisibility(View.GONE);
                this.fragment.zoneLabel.setVisibility(View.GONE);
                this.fragment.zoneSpinner.setVisibility(View.GONE);
                this.fragment.areaSpinner.setVisibility(View.VISIBLE);
                this.fragment.areaSpinner.setAdapter(this.fragment.highSeasAreaAdapter);
                this.fragment.getActionBarCompat();
                return;
            // The only case that shows all three spinners and rebinds the sub-area adapter.
            case 2:
                this.fragment.locationManager.stopLocationUpdates();
                this.fragment.coordinatesContainer.setVisibility(View.GONE);
                this.fragment.localeContainer.setVisibility(View.VISIBLE);
                this.fragment.subAreaLabel.setVisibility(View.VISIBLE);
                this.fragment.subAreaSpinner.setVisibility(View.VISIBLE);
                this.fragment.zoneLabel.setVisibility(View.VISIBLE);
                this.fragment.zoneSpinner.setVisibility(View.VISIBLE);
                this.fragment.areaSpinner.setVisibility(View.VISIBLE);
                this.fragment.areaSpinner.setAdapter(this.fragment.areaAdapter);
                this.fragment.subAreaSpinner.setAdapter(this.fragment.subAreaAdapter);
                this.fragment.zoneSpinner.setAdapter(this.fragment.zoneAdapter);
                // Cases 2 to 4 call this only after the adapters have been bound.
                this.fragment.refreshIfLoaded();
                return;
            // Cases 3 and 4 make identical changes: the area and zone spinners are shown and
            // sub-area is hidden.
            case 3:
                this.fragment.locationManager.stopLocationUpdates();
                this.fragment.coordinatesContainer.setVisibility(View.GONE);
                this.fragment.localeContainer.setVisibility(View.VISIBLE);
                this.fragment.subAreaLabel.setVisibility(View.GONE);
                this.fragment.subAreaSpinner.setVisibility(View.GONE);
                this.fragment.zoneLabel.setVisibility(View.VISIBLE);
                this.fragment.zoneSpinner.setVisibility(View.VISIBLE);
                this.fragment.areaSpinner.setVisibility(View.VISIBLE);
                this.fragment.areaSpinner.setAdapter(this.fragment.areaAdapter);
                this.fragment.zoneSpinner.setAdapter(this.fragment.zoneAdapter);
                this.fragment.refreshIfLoaded();
                return;
            case 4:
                this.fragment.locationManager.stopLocationUpdates();
                this.fragment.coordinatesContainer.setVisibility(View.GONE);
                this.fragment.localeContainer.setVisibility(View.VISIBLE);
                this.fragment.subAreaLabel.setVisibility(View.GONE);
                this.fragment.subAreaSpinner.setVisibility(View.GONE);
                this.fragment.zoneLabel.setVisibility(View.VISIBLE);
                this.fragment.zoneSpinner.setVisibility(View.VISIBLE);
                this.fragment.areaSpinner.setVisibility(View.VISIBLE);
                this.fragment.areaSpinner.setAdapter(this.fragment.areaAdapter);
                this.fragment.zoneSpinner.setAdapter(this.fragment.zoneAdapter);
                this.fragment.refreshIfLoaded();
                return;
            default:
        }
    }
}
