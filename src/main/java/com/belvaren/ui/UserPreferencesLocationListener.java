/*
 * Saves a location mode of 1, 2 or 3 from the checked location radio button, then shows a short
 * confirmation toast.
 */
package com.belvaren.ui;

import android.widget.RadioGroup;
import android.widget.Toast;

import com.belvaren_marlin.R;

class UserPreferencesLocationListener implements RadioGroup.OnCheckedChangeListener {
    final UserPreferencesActivity activity;

    UserPreferencesLocationListener(UserPreferencesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Checks run in the order one, two, three, and the first checked button wins. With none
        // checked, the mode is left unchanged but the toast still appears.
        if (activity.locationOneRadio.isChecked()) {
            activity.userPreferences.setLocationMode(1);
        } else if (activity.locationTwoRadio.isChecked()) {
            activity.userPreferences.setLocationMode(2);
        } else if (activity.locationThreeRadio.isChecked()) {
            activity.userPreferences.setLocationMode(3);
        }
        Toast.makeText(activity, R.string.location_preference, Toast.LENGTH_SHORT).show();
    }
}
