/*
 * Runs when the compatibility dialog appears and puts a MarketLinkClickListener directly on its
 * positive button.
 */
package com.belvaren.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

class CompatibilityDialogShowListener implements DialogInterface.OnShowListener{

    final CantConnectIridiumDialogFragment fragment;

    CompatibilityDialogShowListener(CantConnectIridiumDialogFragment dialog) {
        this.fragment = dialog;
    }

    @Override
    public void onShow(final DialogInterface dialogInterface) {
        // The cast holds because the fragment builds an android.app.AlertDialog.
        AlertDialog dialog = (AlertDialog) dialogInterface;
        Button newClsaUpdateButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // A listener set on the button view replaces the dialog's own click handling, so this
        // button no longer dismisses the dialog automatically.
        newClsaUpdateButton.setOnClickListener(new MarketLinkClickListener(this));
    }
}
