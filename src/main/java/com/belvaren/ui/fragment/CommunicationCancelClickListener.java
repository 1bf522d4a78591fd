/*
 * Dialog button handler that cancels its dialog, which triggers the dialog's cancel listener if
 * one is set and then dismisses it.
 */
package com.belvaren.ui.fragment;

import android.content.DialogInterface;

class CommunicationCancelClickListener implements android.content.DialogInterface.OnClickListener {
    final CommunicationSettingsFragment fragment;

    CommunicationCancelClickListener(CommunicationSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
