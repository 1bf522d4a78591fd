package com.belvaren.ui.fragment;

import android.content.DialogInterface;

class RemoveWhitelistDialogListener implements DialogInterface.OnClickListener {

    private final EditWhitelistFragment fragment;
    private final String email;

    RemoveWhitelistDialogListener(EditWhitelistFragment fragment, String email) {
        this.fragment = fragment;
        this.email = email;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        // The entry is removed, the list is then saved through saveWhitelist, and finally the
        // adapter is told so the list redraws.
        this.fragment.emails.remove(email);
        this.fragment.saveWhitelist();
        this.fragment.adapter.notifyDataSetChanged();
    }
}
