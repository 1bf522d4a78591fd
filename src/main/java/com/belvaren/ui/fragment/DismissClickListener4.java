/*
 * Dialog button handler for EditWhitelistFragment that does nothing except dismiss the dialog it
 * belongs to.
 */
package com.belvaren.ui.fragment;

import android.content.DialogInterface;

class DismissClickListener4 implements DialogInterface.OnClickListener {
    final EditWhitelistFragment owner;

    DismissClickListener4(EditWhitelistFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
    }
}
