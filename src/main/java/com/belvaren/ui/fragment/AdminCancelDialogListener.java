/*
 * Dialog button handler that closes its dialog by cancelling it and takes no further action.
 */
package com.belvaren.ui.fragment;

import android.content.DialogInterface;

class AdminCancelDialogListener implements DialogInterface.OnClickListener {

    private final AdminConsoleFragment fragment;

    AdminCancelDialogListener(AdminConsoleFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
