/*
 * OK-button listener that sets the owning DeveloperModeFormsDialogFragment's changed flag before
 * dismissing it, so the flag is set when dismissal runs.
 */
package com.belvaren.ui.fragment;

import android.content.DialogInterface;

class DeveloperModeOkListener implements DialogInterface.OnClickListener {
    final DeveloperModeFormsDialogFragment owner;

    DeveloperModeOkListener(DeveloperModeFormsDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.changed = true;
        owner.dismiss();
    }
}
