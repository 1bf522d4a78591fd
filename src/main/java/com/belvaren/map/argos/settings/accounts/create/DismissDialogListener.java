/*
 * Closes the delete confirmation dialog when the user cancels, without starting any task, so the
 * account stays unchanged.
 */
package com.belvaren.map.argos.settings.accounts.create;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {

    final ArgosCreateAccountActivity activity;

    DismissDialogListener(ArgosCreateAccountActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
