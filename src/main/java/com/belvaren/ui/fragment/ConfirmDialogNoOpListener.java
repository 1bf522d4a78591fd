/*
 * Dialog click listener whose onClick ignores every button; it holds the owning
 * AlertTypeOptionsDialog, which onClick never reads.
 */
package com.belvaren.ui.fragment;

import android.content.DialogInterface;

/*
Click listener that does nothing
 */
class ConfirmDialogNoOpListener implements DialogInterface.OnClickListener {

    final AlertTypeOptionsDialog owner;

    ConfirmDialogNoOpListener(AlertTypeOptionsDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

}
