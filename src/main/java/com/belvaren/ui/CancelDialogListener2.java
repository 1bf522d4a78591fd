/*
 * Dialog button handler that cancels the dialog it belongs to, whichever button was pressed.
 */
package com.belvaren.ui;

import android.content.DialogInterface;

class CancelDialogListener2 implements DialogInterface.OnClickListener {
    final HomeActivity activity;

    CancelDialogListener2(HomeActivity homeActivity) {
        this.activity = homeActivity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
    }
}
