/*
 * After the unit email dialog appears, replaces its positive button's click handler with the
 * validating save listener.
 */
package com.belvaren.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

class UnitEmailDialogShowListener implements DialogInterface.OnShowListener {
    final EditUnitEmailDialogFragment dialog;

    UnitEmailDialogShowListener(EditUnitEmailDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // Buttons exist only once the dialog is shown. A listener set on the button itself
        // bypasses AlertDialog's automatic dismiss, so input that fails validation keeps the
        // dialog open.
        AlertDialog dialog = (AlertDialog) dialogInterface;
        Button saveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        saveButton.setOnClickListener(new UnitEmailSaveClickListener(this));
    }
}
