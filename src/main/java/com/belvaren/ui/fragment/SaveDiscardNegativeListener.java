/*
 * Discard-button handler that passes the dialog fragment's target request code to onDiscardChosen,
 * reading it from the stored fragment field and not from the clicked DialogInterface.
 */
package com.belvaren.ui.fragment;

import android.content.DialogInterface;

class SaveDiscardNegativeListener implements DialogInterface.OnClickListener {

    private final SaveDiscardDialogFragment dialog;

    private final SaveDiscardDialogFragment.SaveDiscardListener listener;

    SaveDiscardNegativeListener(SaveDiscardDialogFragment dialog, SaveDiscardDialogFragment.SaveDiscardListener listener) {
        this.dialog = dialog;
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        listener.onDiscardChosen(this.dialog.getTargetRequestCode());
    }
}
