/*
 * Switches the password field between masked and plain text on each click of the visibility
 * toggle, choosing the direction from passwordVisible.
 */
package com.belvaren.ui.fragment;

import android.view.View;

class PasswordVisibilityClickListener implements View.OnClickListener {
    final PasswordDialogFragment fragment;

    PasswordVisibilityClickListener(PasswordDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (fragment.passwordVisible) {
            fragment.hidePassword(v);
        } else {
            fragment.showPassword(v);
        }
    }
}
