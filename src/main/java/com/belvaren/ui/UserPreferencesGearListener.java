/*
 * Saves the state of gearCheckBox as the text "true" or "false" under SETTINGS_GEAR_KEY and shows
 * a short toast.
 */
package com.belvaren.ui;

import android.widget.CompoundButton;
import android.widget.Toast;

import com.belvaren.AppConstants;
import com.belvaren_marlin.R;

class UserPreferencesGearListener implements CompoundButton.OnCheckedChangeListener {
    final UserPreferencesActivity activity;

    UserPreferencesGearListener(UserPreferencesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The box itself is read rather than the isChecked argument, so the stored string follows
        // gearCheckBox even when another button fires.
        this.activity.appSettings.putString(AppConstants.SETTINGS_GEAR_KEY, String.valueOf(this.activity.gearCheckBox.isChecked()));
        Toast.makeText(this.activity, R.string.marlin_activities_preference, Toast.LENGTH_SHORT).show();
    }
}
