/*
 * Dialog button handler that cancels its dialog and keeps a reference to the owning fragment.
 */
package com.belvaren.ui.fragment;

import android.content.DialogInterface;

/**
 * Cancels the dialog when the button is clicked.
 *
 */
class CancelClickListener implements DialogInterface.OnClickListener {
    final WeatherNewRequestFragment owner;

    CancelClickListener(WeatherNewRequestFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        // Cancelling, unlike dismissing, also fires any cancel listener registered on the dialog.
        dialog.cancel();
    }
}
