package com.belvaren.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Replaces the positive button's listener once shown, so confirming no longer auto-dismisses
 * and the loading view can appear.
 */
class BeaconTypeShowListener implements DialogInterface.OnShowListener {
    final BeaconTypeDialogFragment owner;

    BeaconTypeShowListener(BeaconTypeDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new BeaconTypeConfirmClickListener(this, dialog));
    }
}
