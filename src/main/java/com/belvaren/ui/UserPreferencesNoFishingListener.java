/*
 * Saves the state of noFishingCheckBox as "true" or "false" under SETTINGS_NO_FISHING_KEY, then
 * confirms with a short toast.
 */
package com.belvaren.ui;

import android.widget.CompoundButton;
import android.widget.Toast;

import com.belvaren.AppConstants;
import com.belvaren_marlin.R;

class UserPreferencesNoFishingListener implements CompoundButton.OnCheckedChangeListener {
    final UserPreferencesActivity activity;

    UserPreferencesNoFishingListener(UserPreferencesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // String.valueOf turns the boolean read from noFishingCheckBox into text, so the setting
        // is kept as a string rather than a boolean.
        this.activity.appSettings.putString(AppConstants.SETTINGS_NO_FISHING_KEY, String.valueOf(
                this.activity.noFishingCheckBox.isChecked()));
        Toast.makeText(this.activity, R.string.marlin_activities_preference, Toast.LENGTH_SHORT)
                .show();
    }
}
