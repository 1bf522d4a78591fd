/*
 * Cancel-button listener for SendRequestTask's dialog: clears the outer fragment's requestPending
 * flag, then cancels the dialog.
 */
package com.belvaren.ui.fragment;

import android.content.DialogInterface;

class CancelClickListener2 implements DialogInterface.OnClickListener {
    final WeatherNewRequestFragment.SendRequestTask owner;

    CancelClickListener2(WeatherNewRequestFragment.SendRequestTask owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.owner.requestPending = false;
        dialog.cancel();
    }
}
