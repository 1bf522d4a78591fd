/*
 * Confirm-button handler installed by BeaconTypeShowListener that switches the owning
 * BeaconTypeDialogFragment to its loading layout and then passes the dialog to
 * handleBeaconSelection, which applies the chosen type and dismisses.
 */
package com.belvaren.ui.fragment;

import android.content.DialogInterface;
import android.view.View;

class BeaconTypeConfirmClickListener implements android.view.View.OnClickListener {
    final BeaconTypeShowListener owner;
    final DialogInterface dialog;

    BeaconTypeConfirmClickListener(BeaconTypeShowListener owner, DialogInterface dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        this.owner.owner.showLoadingView();
        owner.owner.handleBeaconSelection(this.dialog);
    }
}
