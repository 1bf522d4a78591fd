/*
 * Handles the OK button of the developer-mode module picker by dismissing the fragment. Dismissing
 * runs the fragment's onDismiss, which may save the selection.
 */
package com.belvaren.ui.fragment;

import android.content.DialogInterface;

class DeveloperModeDialogOkListener implements DialogInterface.OnClickListener {
    final DeveloperModeModulesDialogFragment dialog;

    DeveloperModeDialogOkListener(DeveloperModeModulesDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(final DialogInterface dialogInterface, final int i) {
        dialog.dismiss();
    }
}
