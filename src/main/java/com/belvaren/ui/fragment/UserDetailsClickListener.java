/*
 * Submits the user registration with the argument 2 when the attached view is clicked.
 */
package com.belvaren.ui.fragment;

import android.view.View;

class UserDetailsClickListener implements View.OnClickListener {
    final UserDetailsFragment fragment;

    UserDetailsClickListener(UserDetailsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.submitRegistration(2);
    }
}
