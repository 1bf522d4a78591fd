package com.belvaren.ui.fragment;

import android.content.DialogInterface;

/**
 * Leaves the owner unchanged. The button click only closes the dialog.
 */
class IgnoreClickListener implements DialogInterface.OnClickListener {
    final DeveloperModeFormsDialogFragment owner;

    IgnoreClickListener(DeveloperModeFormsDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
