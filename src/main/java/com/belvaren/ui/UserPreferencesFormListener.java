/*
 * Turns form swiping on or off to match the toggled button. It confirms with a short toast built
 * from the application context.
 */
package com.belvaren.ui;

import android.widget.CompoundButton;
import android.widget.Toast;

import com.belvaren_marlin.R;

class UserPreferencesFormListener implements CompoundButton.OnCheckedChangeListener {
    final UserPreferencesActivity activity;

    UserPreferencesFormListener(UserPreferencesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.formSettings.setSwipeEnabled(isChecked);
        Toast.makeText(activity.getApplicationContext(), R.string.form_preference,
                Toast.LENGTH_SHORT).show();
    }
}
