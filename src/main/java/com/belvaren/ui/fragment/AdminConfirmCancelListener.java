/*
 * Dialog button handler that dismisses its dialog through cancel and does nothing else on the
 * click.
 */
package com.belvaren.ui.fragment;

import android.content.DialogInterface;

class AdminConfirmCancelListener implements DialogInterface.OnClickListener {

    private final AdminConsoleFragment fragment;

    AdminConfirmCancelListener(AdminConsoleFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
