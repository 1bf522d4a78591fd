/*
 * Fills the registration-only fields of the user details form, then focuses the vessel name field
 * in every mode.
 */
package com.belvaren.ui.fragment;

import com.belvaren_marlin.R;

class UserDetailsUpdateRunnable implements Runnable {

    final UserDetailsFragment fragment;

    UserDetailsUpdateRunnable(UserDetailsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {

        if (fragment.mode == UserDetailsFragment.REGISTRATION_MODE) {

            // Shows the label followed by a space and the ID. It then posts the email info fill to
            // the default email view, so that fill runs after the current work on the main thread.
            String thoriumId = fragment.userPreferences.getThoriumId(fragment.getString(R.string.not_available_long));
            fragment.thoriumIdView.setText(R.string.text_thoriumId);
            fragment.thoriumIdView.append(" " + thoriumId);
            fragment.defaultEmailView.post(new ProfileEmailInfoRunnable(this));
        }

        fragment.vesselNameField.requestFocus();
    }
}
