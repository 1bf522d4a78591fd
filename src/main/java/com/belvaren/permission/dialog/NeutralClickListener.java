/*
 * Forwards a neutral-button click to the fragment's neutral listener, read at click time, passing
 * only the stored request code; without a listener the click is ignored.
 */
package com.belvaren.permission.dialog;

import android.content.DialogInterface;

class NeutralClickListener implements DialogInterface.OnClickListener {

    final CustomDialogFragment dialog;
    final int id;

    NeutralClickListener(CustomDialogFragment dialog, int id) {
        this.dialog = dialog;
        this.id = id;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (this.dialog.neutralListener != null) {
            this.dialog.neutralListener.onNeutralButtonClick(this.id);
        }
    }
}
