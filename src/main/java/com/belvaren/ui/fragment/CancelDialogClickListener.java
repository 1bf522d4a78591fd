/*
 * Dialog button listener for EditWhitelistFragment's dialogs that dismisses the dialog, whichever
 * button it is bound to.
 */
package com.belvaren.ui.fragment;

import android.content.DialogInterface;

class CancelDialogClickListener implements DialogInterface.OnClickListener {
    final EditWhitelistFragment fragment;

    CancelDialogClickListener(EditWhitelistFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dlg, int btn) {
        dlg.dismiss();
    }
}
