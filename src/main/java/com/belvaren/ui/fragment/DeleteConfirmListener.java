package com.belvaren.ui.fragment;

import android.content.DialogInterface;

import com.belvaren.alert.db.EmailDbUtil;

/**
 * Positive button of the delete-selected dialog: deletes every selected email, then leaves delete
 * mode, which also clears the selection.
 */
class DeleteConfirmListener implements DialogInterface.OnClickListener {
    final BaseEmailListFragment fragment;

    DeleteConfirmListener(BaseEmailListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        for (Long id : fragment.adapter.getSelectedIds()) {
            EmailDbUtil.deleteEmail(fragment.getActivity(), id);
        }
        fragment.setDeleteMode(false);
    }
}
