/*
 * Maps the checked radio id to a speed unit through the activity and saves that unit.
 */
package com.belvaren.ui;

import android.widget.RadioGroup;

import androidx.annotation.IdRes;

class UserPreferencesDistanceSelector implements RadioGroup.OnCheckedChangeListener {
    final UserPreferencesActivity activity;

    UserPreferencesDistanceSelector(UserPreferencesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
        final int selectedUnit = this.activity.speedUnitForRadioId(checkedId);
        // A result of -1 means the id has no matching unit, so nothing is saved.
        if (-1 != selectedUnit) {
            this.activity.saveSpeedUnit(selectedUnit);
        }
    }
}
