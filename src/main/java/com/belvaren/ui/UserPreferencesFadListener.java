/*
 * Stores the state of fadCheckBox as the string "true" or "false" under its settings key, then
 * confirms with a short toast.
 */
package com.belvaren.ui;

import android.widget.CompoundButton;
import android.widget.Toast;

import com.belvaren.AppConstants;
import com.belvaren_marlin.R;

class UserPreferencesFadListener implements CompoundButton.OnCheckedChangeListener {
    final UserPreferencesActivity activity;

    UserPreferencesFadListener(UserPreferencesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The value is read from fadCheckBox, not from isChecked, so it always reflects that box
        // whichever button raised the event.
        this.activity.appSettings.putString(AppConstants.SETTINGS_FAD_KEY, String.valueOf(
                this.activity.fadCheckBox.isChecked()));
        Toast.makeText(this.activity, R.string.marlin_activities_preference, Toast.LENGTH_SHORT)
                .show();
    }
}
