/*
 * A button handler with an empty body; pressing the button still closes the dialog, as alert
 * dialog buttons do by default.
 */
package com.belvaren.ui.fragment;

import android.content.DialogInterface;

class InvalidInputClickListener implements DialogInterface.OnClickListener {

    final InvalidInputDialogFragment owner;

    InvalidInputClickListener(InvalidInputDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
