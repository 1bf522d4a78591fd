/*
 * Saves whether the first form instructions screen is skipped, then shows a short toast. The new
 * value is logged at verbose level before it is saved.
 */
package com.belvaren.ui;

import android.widget.CompoundButton;
import android.widget.Toast;

import com.belvaren.log.AppLogger;
import com.belvaren_marlin.R;

class UserPreferencesSkipFormListener implements CompoundButton.OnCheckedChangeListener {
    final UserPreferencesActivity activity;

    UserPreferencesSkipFormListener(UserPreferencesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The log line comes before the save, so the value is logged even if
        // setSkipFormFirstScreen throws.
        AppLogger.verbose(UserPreferencesActivity.TAG, "Set Skip form instructions screen: " + isChecked);
        this.activity.formSettings.setSkipFormFirstScreen(isChecked);
        Toast.makeText(this.activity, this.activity.getString(R.string.form_preference),
                Toast.LENGTH_SHORT).show();
    }
}
