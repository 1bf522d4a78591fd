/*
 * Opens the unit email edit dialog with the address currently shown in the marquee text, under the
 * tag edit_unit_email_fragment.
 */
package com.belvaren.ui;

import android.view.View;

class UserPreferencesEmailEditClickListener implements View.OnClickListener {
    final UserPreferencesActivity activity;

    UserPreferencesEmailEditClickListener(UserPreferencesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        EditUnitEmailDialogFragment
                .newInstance(activity.emailMarqueeText.getText().toString())
                .show(activity.getSupportFragmentManager(), "edit_unit_email_fragment");
    }
}
