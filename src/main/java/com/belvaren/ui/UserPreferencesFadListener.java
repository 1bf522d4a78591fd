package com.belvaren.ui;

import android.widget.CompoundButton;
import android.widget.Toast;

import com.belvaren_marlin.R;

class UserPreferencesFadListener implements CompoundButton.OnCheckedChangeListener {
    final UserPreferencesActivity activity;

    UserPreferencesFadListener(UserPreferencesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Saved as the string "true" or "false", taken from fadCheckBox rather than from
        // isChecked.
        this.activity.appSettings.putString("app.settings_fad", String.valueOf(
                this.activity.fadCheckBox.isChecked()));
        Toast.makeText(this.activity, R.string.marlin_activities_preference, Toast.LENGTH_SHORT)
                .show();
    }
}
