/*
 * Once the password dialog is shown, replaces the positive button's handler with
 * AlertHistoryClickListener, which checks the password first, so the button no longer closes the
 * dialog on its own.
 */
package com.belvaren.ui.fragment;

import android.content.DialogInterface;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

class PasswordDialogShowListener implements DialogInterface.OnShowListener {
    final PasswordDialogFragment fragment;

    PasswordDialogShowListener(PasswordDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        AlertDialog d = (AlertDialog) dialog;
        Button button = d.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(new AlertHistoryClickListener(this, dialog));
    }
}
