package com.belvaren.ui.fragment;

import android.content.DialogInterface;

/**
 * A {@link DialogInterface.OnClickListener} that notifies the fragment's listener on confirming the prompt.
 */
class DialogConfirmListener implements DialogInterface.OnClickListener {
    /**
     * Fragment that shows this dialog
     */
    final InvalidDemoMapDialogFragment owner;

    DialogConfirmListener(final InvalidDemoMapDialogFragment dialogFragment) {
        owner = dialogFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The listener is optional; without one, confirming notifies nobody, and the pressed
        // button is never checked.
        if (owner.listener != null) {
            owner.listener.onNegativeAction();
        }
    }
}
