package com.belvaren.ui.fragment;

import android.app.AlertDialog;
import android.view.View;

/**
 * Positive-button handler of the edit dialog set up by {@link RenameDialogShowListener}:
 * validates the entered value and replaces the original entry with it.
 */
class RenameClickListener implements View.OnClickListener {
    final RenameDialogShowListener owner;
    final AlertDialog dialog;

    RenameClickListener(RenameDialogShowListener owner, AlertDialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        String newName = owner.input.getText().toString();
        if (owner.originalName.equals(newName))
            dialog.dismiss();
        else {
            if (owner.owner.validateEmail(owner.input)) {
                dialog.dismiss();
                // replace old entry with new name
                owner.owner.emails.remove(owner.originalName);
                owner.owner.emails.addLast(newName.trim());
                owner.owner.saveWhitelist();
                owner.owner.adapter.notifyDataSetChanged();
                int index = owner.owner.adapter.getPosition(newName.trim());
                owner.owner.listView.smoothScrollToPosition(index);
            }
        }
    }
}
