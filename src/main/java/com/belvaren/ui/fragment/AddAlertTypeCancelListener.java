/*
 * Handles the negative button of the Add Alert Type dialog. It does no work of its own, so
 * pressing Cancel only closes the dialog.
 */
package com.belvaren.ui.fragment;

import android.content.DialogInterface;

class AddAlertTypeCancelListener implements DialogInterface.OnClickListener {
    final AddAlertTypeDialogFragment fragment;

    AddAlertTypeCancelListener(AddAlertTypeDialogFragment dialogFragment) {
        this.fragment = dialogFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
