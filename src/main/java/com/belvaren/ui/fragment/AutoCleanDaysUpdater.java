package com.belvaren.ui.fragment;

import com.belvaren_marlin.R;

/**
 * {@link Runnable} for showing the auto-clean days setting.
 */
class AutoCleanDaysUpdater implements Runnable {
    /**
     * Fragment whose value button is updated.
     */
    final AutoCleanFragment fragment;

    AutoCleanDaysUpdater(final AutoCleanFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * days is passed twice: once to pick the plural form and once as the format argument, so 1 and
     * 5 can read differently.
     */
    @Override
    public void run() {
        // Use settings to get days
        int days = fragment.settings.getAutocleanWeatherDuration();

        // Set text to value button
        fragment.valueButton.setText(fragment.context.getResources().getQuantityString(
                R.plurals.text_autoclean_weather_appendDays, days, days));
    }
}
