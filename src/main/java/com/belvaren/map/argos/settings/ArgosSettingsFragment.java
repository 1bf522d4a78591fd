/*
 * Shows the Argos settings preference screen and opens the account or transmitter management
 * activity when the matching entry is tapped. After inflating the XML, the fragment registers
 * itself as the click listener of both entries. Both keys must therefore exist in
 * argos_settings_prefs, or findPreference returns null.
 */
package com.belvaren.map.argos.settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import androidx.annotation.Nullable;

import com.belvaren.map.argos.settings.accounts.list.ArgosManageAccountsActivity;
import com.belvaren.map.argos.settings.transmitters.ArgosManageTransmittersActivity;
import com.belvaren_marlin.R;

public class ArgosSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {

    /**
     * These keys must match the preference keys in argos_settings_prefs, since they are used both
     * to look the entries up and to route clicks.
     */
    protected static final String MANAGE_ACCOUNTS_KEY = "argos_settings_manage_accounts";
    protected static final String MANAGE_TRANSMITTERS_KEY = "argos_settings_manage_transmitters";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.argos_settings_prefs);

        findPreference(MANAGE_ACCOUNTS_KEY).setOnPreferenceClickListener(this);
        findPreference(MANAGE_TRANSMITTERS_KEY).setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // A key other than the two known ones returns false, reporting the click as not handled.
        boolean response = true;
        switch (preference.getKey()) {
            case MANAGE_ACCOUNTS_KEY:
                startActivity(new Intent(getActivity(), ArgosManageAccountsActivity.class));
                break;
            case MANAGE_TRANSMITTERS_KEY:
                startActivity(new Intent(getActivity(), ArgosManageTransmittersActivity.class));
                break;
            default:
                response = false;
        }
        return response;
    }
}
