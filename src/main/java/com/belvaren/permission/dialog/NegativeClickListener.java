/*
 * Forwards a negative-button click to the fragment's negative listener, read at click time, with
 * the dialog and the stored request code; without a listener the click is ignored.
 */
package com.belvaren.permission.dialog;

import android.content.DialogInterface;

class NegativeClickListener implements DialogInterface.OnClickListener {

    final CustomDialogFragment dialog;
    final int id;

    NegativeClickListener(CustomDialogFragment dialog, int id) {
        this.dialog = dialog;
        this.id = id;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (this.dialog.negativeListener != null) {
            this.dialog.negativeListener.onNegativeButtonClick(dialog, this.id);
        }
    }
}
