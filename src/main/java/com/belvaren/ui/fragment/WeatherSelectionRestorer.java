package com.belvaren.ui.fragment;

/**
 * {@link Runnable} for restoring the spinner's saved selection.
 */
class WeatherSelectionRestorer implements Runnable {
    /**
     * Fragment that contains the spinner.
     */
    final WeatherNewRequestFragment fragment;

    WeatherSelectionRestorer(final WeatherNewRequestFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // The saved position is only compared against the item count, so it must not be negative;
        // a position past the end keeps the current selection.
        int selectedIndex = fragment.preferences.getHighSeasAreaPosition();
        // Check if selectedIndex is within the spinner's items
        if (selectedIndex < fragment.areaSpinner.getCount()) {
            // Reselect the spinner
            fragment.areaSpinner.setSelection(selectedIndex);
        }
    }
}
