/*
 * Handles the negative button of the alert-creation cancel prompt. Its click does nothing, so the
 * dialog's default dismissal is the only effect.
 */
package com.belvaren.ui.fragment;

import android.content.DialogInterface;

class AlertCancelNoListener implements DialogInterface.OnClickListener {
    final AlertCreationCancelDialogFragment fragment;

    AlertCancelNoListener(AlertCreationCancelDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
