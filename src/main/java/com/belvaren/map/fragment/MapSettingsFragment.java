/*
 * Displays the map preference screen from an XML resource and keeps the location format summary in
 * line with the stored setting. Four preference rows act as navigation: one opens a disclaimer
 * dialog and the other three start other screens. onCreate loads the screen and routes those rows'
 * clicks to onPreferenceClick. While the fragment is resumed it listens to the default shared
 * preferences; when a list preference on this screen changes, its summary is updated and its value
 * is copied into UserSettings as the location mode.
 */
package com.belvaren.map.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belvaren.map.activities.ManagePinsActivity;
import com.belvaren.map.activities.SetDisplayedZoneActivity;
import com.belvaren.map.argos.settings.ArgosSettingsActivity;
import com.belvaren.settings.UserSettings;
import com.belvaren.ui.BaseActivity;
import com.belvaren.ui.fragment.DisclaimerDialogFragment;
import com.belvaren.util.DialogUtils;
import com.belvaren_marlin.R;

/**
 * Class used to display the map preferences
 */
public class MapSettingsFragment extends PreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

    /**
     * Keys of the clickable rows. They must match keys in the preferences XML, because onCreate
     * looks each one up and sets a listener on it, and onPreferenceClick switches on them.
     */
    private static final String disclaimerPrefKey = "clsa_disclaimer";
    private static final String managePinsPrefKey = "settings_manage_pins";
    private static final String argosPrefKey = "settings_argos";
    private static final String displayedZonePrefKey = "settings_set_displayed_zone";

    /**
     * The framework needs a public no-argument constructor to recreate the fragment.
     */
    public MapSettingsFragment() {
    }

    private void registerPrefListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {

        PreferenceManager.getDefaultSharedPreferences(context)
                .registerOnSharedPreferenceChangeListener(listener);
    }

    private void unregisterPrefListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {

        PreferenceManager.getDefaultSharedPreferences(context)
                .unregisterOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.map_settings_prefs);

        final ListPreference typePreference = (ListPreference) findPreference("settings_location_user_preference");
        int preferredFormat = UserSettings.getInstance(this.getActivity().getApplicationContext()).getLocationMode();

        // The stored mode is 1-based while the entries array is 0-based, so mode 2 shows
        // entries[1]. The mode must lie between 1 and the number of entries.
        typePreference.setSummary(typePreference.getEntries()[preferredFormat - 1]);

        Preference disclaimerPref = findPreference(disclaimerPrefKey);
        // All four rows share this fragment as their click listener, and onPreferenceClick tells
        // them apart by key.
        disclaimerPref.setOnPreferenceClickListener(this);

        Preference displayedZonePref = findPreference(displayedZonePrefKey);
        displayedZonePref.setOnPreferenceClickListener(this);

        Preference managePinsPref = findPreference(managePinsPrefKey);
        managePinsPref.setOnPreferenceClickListener(this);

        Preference argosPref = findPreference(argosPrefKey);
        argosPref.setOnPreferenceClickListener(this);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        if (view != null) {
            ListView lv = view.findViewById(android.R.id.list);
            // Removes any padding on the framework list view so the rows reach its edges.
            lv.setPadding(0, 0, 0, 0);
        }

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so changes are handled only while the screen
        // is in the foreground and the listener is dropped when it leaves.
        unregisterPrefListener(getActivity(), this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        final String key = preference.getKey();

        boolean handled = true;

        // Returns true for the four known keys and false for any other, so other handling can take
        // over for unknown rows.
        switch (key) {
            case disclaimerPrefKey:
                DisclaimerDialogFragment dialog = DisclaimerDialogFragment.newInstance();
                // The host activity must be a BaseActivity for this cast; the dialog is shown
                // through its support fragment manager under a fixed tag.
                DialogUtils.showDialog(((BaseActivity) getActivity()).getSupportFragmentManager(),
                        dialog, "mapping_settings_disclaimer_dialog");
                break;
            case displayedZonePrefKey:
                Intent intent = new Intent(getActivity(), SetDisplayedZoneActivity.class);
                startActivity(intent);
                break;
            case managePinsPrefKey:
                Intent managePinsI = new Intent(getActivity(), ManagePinsActivity.class);
                startActivity(managePinsI);
                break;
            case argosPrefKey:
                Intent argosPrefs = new Intent(getActivity(), ArgosSettingsActivity.class);
                startActivity(argosPrefs);
                break;
            default:
                handled = false;
                break;
        }

        return handled;
    }

    @Override
    public void onResume() {
        super.onResume();
        registerPrefListener(getActivity(), this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {

        // findPreference returns null for keys not on this screen, and null fails the instanceof
        // test, so changes made elsewhere are ignored.
        Preference pref = findPreference(key);

        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            // getEntry gives the label of the chosen value, so the summary shows the readable
            // choice and not the stored value.
            pref.setSummary(listPref.getEntry());
            // Any list preference here is treated as the location format, and its value is parsed
            // as the integer mode.
            saveLocationPreference(listPref.getValue());
        }
    }

    private void saveLocationPreference(String value) {
        // Skipped when the fragment is no longer attached. Integer.valueOf needs a numeric string,
        // so "2" becomes mode 2.
        if (null != getActivity()) {
            UserSettings.getInstance(getActivity().getApplicationContext())
                    .setLocationMode(Integer.valueOf(value));
        }
    }
}
