/*
 * Closes the dialog that the OK button of TooManySpeciesDialogFragment belongs to.
 */
package com.belvaren.ui.fragment;

import android.content.DialogInterface;

class DismissClickListener5 implements DialogInterface.OnClickListener {
    final TooManySpeciesDialogFragment owner;

    DismissClickListener5(TooManySpeciesDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
