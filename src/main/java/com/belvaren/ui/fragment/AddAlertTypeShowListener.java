/*
 * Wires the positive button of the Add Alert Type dialog in onShow, because AlertDialog.getButton
 * only has a button to return once the dialog has been created.
 */
package com.belvaren.ui.fragment;

import android.content.DialogInterface;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

class AddAlertTypeShowListener implements DialogInterface.OnShowListener {
    final AddAlertTypeDialogFragment fragment;

    AddAlertTypeShowListener(AddAlertTypeDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        AlertDialog d = (AlertDialog) dialog;
        Button button = d.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(new AddAlertTypeConfirmListener(this, dialog));
    }
}
