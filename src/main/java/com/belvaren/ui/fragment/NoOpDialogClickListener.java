/*
 * Click handler for DeleteAlertTypeDialogFragment buttons. Its onClick is empty, so only the
 * dialog's default dismissal happens.
 */
package com.belvaren.ui.fragment;

import android.content.DialogInterface;

class NoOpDialogClickListener implements DialogInterface.OnClickListener{
    final DeleteAlertTypeDialogFragment fragment;

    NoOpDialogClickListener(DeleteAlertTypeDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
