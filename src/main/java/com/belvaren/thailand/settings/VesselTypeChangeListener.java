/*
 * Copies each new vessel type into MultiProcessPreferences and refreshes the preference summary.
 */
package com.belvaren.thailand.settings;

import android.preference.Preference;

import com.belvaren.prefs.MultiProcessPreferences;

/**
 * Listener class that handles changes to the FA vessel type list preference.
 */
class VesselTypeChangeListener implements Preference.OnPreferenceChangeListener {

    final MultiProcessPreferences preferences;
    final SettingsFragment2 fragment;

    VesselTypeChangeListener(SettingsFragment2 fragment, MultiProcessPreferences preferences)
    {
        this.fragment = fragment;
        this.preferences = preferences;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object value)
    {
        preferences.putString("settings_fa_vessel_type", value.toString());
        // SummaryUpdater sets the summary on the UI thread; returning true lets the list
        // preference accept and keep the new value.
        fragment.getActivity().runOnUiThread(new SummaryUpdater(this, preference, value));
        return true;
    }

}
