/*
 * Saves a distance preference of 1 or 2 from whichever distance radio button is checked, then
 * shows a short confirmation toast.
 */
package com.belvaren.ui;

import android.widget.RadioGroup;
import android.widget.Toast;

import com.belvaren_marlin.R;

class UserPreferencesDistanceListener implements RadioGroup.OnCheckedChangeListener {
    final UserPreferencesActivity activity;

    UserPreferencesDistanceListener(UserPreferencesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The buttons' states are read instead of checkedId. If neither is checked, nothing is
        // saved, but the toast still shows.
        if (activity.distanceOneRadio.isChecked()) {
            activity.userPreferences.setDistancePreference(1);
        } else if (activity.distanceTwoRadio.isChecked()) {
            activity.userPreferences.setDistancePreference(2);
        }
        Toast.makeText(activity, R.string.distance_preference, Toast.LENGTH_SHORT).show();
    }
}
