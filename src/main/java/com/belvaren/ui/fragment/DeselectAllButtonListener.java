/*
 * Dialog button listener bound to its owning DeveloperModeFormsDialogFragment; its click handler
 * changes no state.
 */
package com.belvaren.ui.fragment;

import android.content.DialogInterface;

class DeselectAllButtonListener implements DialogInterface.OnClickListener {
    final DeveloperModeFormsDialogFragment owner;

    DeselectAllButtonListener(DeveloperModeFormsDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
