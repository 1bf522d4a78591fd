/*
 * Positive-button handler for RefreshMailboxDialogFragment that forwards the confirmation to the
 * RefreshListener that fragment takes from its host activity; AlertDialog's default button
 * handling then dismisses the dialog.
 */
package com.belvaren.ui.fragment;

import android.content.DialogInterface;

class RefreshDialogClickListener implements DialogInterface.OnClickListener {
    final RefreshMailboxDialogFragment owner;
    final RefreshMailboxDialogFragment.RefreshListener listener;

    RefreshDialogClickListener(RefreshMailboxDialogFragment owner, RefreshMailboxDialogFragment.RefreshListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        this.listener.onRefreshConfirmed();
    }
}
