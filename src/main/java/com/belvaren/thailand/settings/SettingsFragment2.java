/*
 * Builds the THAILAND settings screen from its preferences resource. It seeds the vessel type list
 * from MultiProcessPreferences rather than from the list's own stored value.
 */
package com.belvaren.thailand.settings;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import com.belvaren.prefs.MultiProcessPreferences;
import com.belvaren_marlin.R;

/**
 * The settings fragment for THAILAND, loaded from its own preferences resource.
 */
public class SettingsFragment2 extends PreferenceFragment
{
	
	public SettingsFragment2()
	{
	}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	
    	MultiProcessPreferences preferences = MultiProcessPreferences.getInstance(getActivity());
    	
        addPreferencesFromResource(R.xml.thailand_settings_prefs);

        ListPreference listPref = (ListPreference) findPreference("settings_fa_vessel_type");
        // Falls back to the non-purse-seiner string when nothing is stored; the summary then shows
        // the raw stored value.
        listPref.setValue(preferences.getString("settings_fa_vessel_type", getString(R.string.fa_settings_vessel_type_non_purse_seiner)));
        listPref.setSummary(listPref.getValue());
        // VesselTypeChangeListener writes each change back to MultiProcessPreferences.
        listPref.setOnPreferenceChangeListener(new VesselTypeChangeListener(this, preferences));
    }
    
    @Override
	public void onPause() {
		super.onPause();
	}

    @Override
    public void onResume()
    {
        super.onResume();
    }

}
