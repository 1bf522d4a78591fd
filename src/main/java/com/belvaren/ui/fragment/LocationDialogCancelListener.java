package com.belvaren.ui.fragment;

import android.content.DialogInterface;

class LocationDialogCancelListener implements DialogInterface.OnClickListener {
    final CurrentLocationDialogFragment fragment;

    LocationDialogCancelListener(CurrentLocationDialogFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * No extra work; the AlertDialog closes itself after the negative button.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
