/*
 * Hooks the positive button once the dialog is shown, because AlertDialog.getButton returns null
 * before that. Replacing the button's click listener stops a click from dismissing the dialog on
 * its own, so RenameClickListener decides when to dismiss.
 */
package com.belvaren.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

/**
 * Attaches a {@link RenameClickListener} to the dialog's positive button once the dialog is shown.
 */
class RenameDialogShowListener implements DialogInterface.OnShowListener {
    final EditWhitelistFragment owner;
    final AlertDialog dialog;
    final EditText input;
    /**
     * Entry text when the dialog opened; RenameClickListener compares the input against it and
     * removes it on a change.
     */
    final String originalName;

    RenameDialogShowListener(EditWhitelistFragment savedItemsFragment, AlertDialog dialog, EditText
            input, String originalName) {
        this.owner = savedItemsFragment;
        this.dialog = dialog;
        this.input = input;
        this.originalName = originalName;
    }

    @Override
    public void onShow(DialogInterface d) {
        AlertDialog dialog = (AlertDialog) d;
        Button positive = this.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positive.setOnClickListener(new RenameClickListener(this, dialog));
    }
}
