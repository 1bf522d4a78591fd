/*
 * Starts DeleteAccountTask for the activity's current account when the user confirms the delete
 * dialog, so it holds the activity to reach both.
 */
package com.belvaren.map.argos.settings.accounts.create;

import android.content.DialogInterface;

class ConfirmDeleteListener implements DialogInterface.OnClickListener {

    final ArgosCreateAccountActivity activity;

    ConfirmDeleteListener(ArgosCreateAccountActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.new DeleteAccountTask().execute(activity.account);
    }
}
