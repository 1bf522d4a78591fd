/*
 * Enables or disables tutorials to match the toggled button, then confirms with a short toast.
 */
package com.belvaren.ui;

import android.widget.CompoundButton;
import android.widget.Toast;

import com.belvaren_marlin.R;

class UserPreferencesTutorialListener implements CompoundButton.OnCheckedChangeListener {
    final UserPreferencesActivity activity;

    UserPreferencesTutorialListener(UserPreferencesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // isChecked is passed straight through, so the saved value follows the event without
        // reading any view.
        activity.userPreferences.setTutorialsEnabled(isChecked);
        Toast.makeText(activity.getApplicationContext(), R.string.tutorial_preference,
                Toast.LENGTH_SHORT).show();
    }
}
