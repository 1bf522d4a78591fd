/*
 * Dialog button handler that reports a save choice to the listener. It passes the fragment's
 * target request code, read at click time, so the receiver can match the answer to its request.
 */
package com.belvaren.ui.fragment;

import android.content.DialogInterface;

class ReturnResultClickListener implements DialogInterface.OnClickListener {
    final SaveDiscardDialogFragment fragment;
    final SaveDiscardDialogFragment.SaveDiscardListener listener;

    ReturnResultClickListener(SaveDiscardDialogFragment saveDiscardDialogFragment, SaveDiscardDialogFragment.SaveDiscardListener parentFragment) {
        this.fragment = saveDiscardDialogFragment;
        this.listener = parentFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        listener.onSaveChosen(fragment.getTargetRequestCode());
    }
}
