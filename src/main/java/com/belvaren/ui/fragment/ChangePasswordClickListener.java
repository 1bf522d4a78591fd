/*
 * Handles the password dialog's neutral button by asking the AlertPasswordListener, which is the
 * host context cast in onAttach, to pop PasswordChangeActivity by class.
 */
package com.belvaren.ui.fragment;

import android.content.DialogInterface;

import com.belvaren.alert.password.PasswordChangeActivity;

class ChangePasswordClickListener implements DialogInterface.OnClickListener {
    final PasswordDialogFragment fragment;

    ChangePasswordClickListener(PasswordDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.listener.popFragmentByClass(PasswordChangeActivity.class);
    }
}
