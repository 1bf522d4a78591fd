/*
 * Forwards a positive-button click to the fragment's positive listener, read at click time so a
 * listener restored after recreation is used, with the dialog and stored request code.
 */
package com.belvaren.permission.dialog;

import android.content.DialogInterface;

class PositiveClickListener implements DialogInterface.OnClickListener {

    final CustomDialogFragment dialog;
    final int id;

    PositiveClickListener(CustomDialogFragment dialog, int id) {
        this.dialog = dialog;
        this.id = id;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (this.dialog.positiveListener != null) {
            this.dialog.positiveListener.onDialogPositiveButtonClick(dialog, this.id);
        }
    }
}
