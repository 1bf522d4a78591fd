/*
 * Handles the positive button of the alert-creation cancel prompt by sending the user back to the
 * main alert screen.
 */
package com.belvaren.ui.fragment;

import android.content.DialogInterface;

class AlertCancelYesListener implements DialogInterface.OnClickListener {
    final AlertCreationCancelDialogFragment fragment;

    AlertCancelYesListener(AlertCreationCancelDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Uses the listener that the prompt captured in onAttach, and replaces the current screen
        // with a fresh AlertMainFragment.
        fragment.listener.showFragment(new AlertMainFragment(), "alert_main_fragment");
    }
}
