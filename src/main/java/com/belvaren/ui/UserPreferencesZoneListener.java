/*
 * Saves the state of zoneCheckBox as "true" or "false" under SETTINGS_ZONE_KEY, then shows a short
 * confirmation toast.
 */
package com.belvaren.ui;

import android.widget.CompoundButton;
import android.widget.Toast;

import com.belvaren.AppConstants;
import com.belvaren_marlin.R;

class UserPreferencesZoneListener implements CompoundButton.OnCheckedChangeListener {
    final UserPreferencesActivity activity;

    UserPreferencesZoneListener(UserPreferencesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The value is taken from zoneCheckBox rather than the isChecked argument, and the boolean
        // is written as text.
        this.activity.appSettings.putString(AppConstants.SETTINGS_ZONE_KEY, String.valueOf(
                this.activity.zoneCheckBox.isChecked()));
        Toast.makeText(this.activity, R.string.marlin_activities_preference, Toast.LENGTH_SHORT)
                .show();
    }
}
