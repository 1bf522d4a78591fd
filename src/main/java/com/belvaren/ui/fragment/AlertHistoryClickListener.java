/*
 * Handles the password dialog's positive button and opens the silent alert history only when the
 * typed password passes validation.
 */
package com.belvaren.ui.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.belvaren.ui.AlertSilentHistoryActivity;

class AlertHistoryClickListener implements View.OnClickListener {
    final PasswordDialogShowListener listener;
    final DialogInterface dialog;

    AlertHistoryClickListener(PasswordDialogShowListener listener, DialogInterface dialog) {
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // On failure, validatePassword has already shown an error and cleared the field, and the
        // dialog stays open because this handler replaced the default dismissing one.
        if (listener.fragment.passwordInput != null && listener.fragment.validatePassword()) {
            dialog.dismiss();
            listener.fragment.startActivity(new Intent(listener.fragment.getActivity(),
                    AlertSilentHistoryActivity.class));
        }
    }
}
