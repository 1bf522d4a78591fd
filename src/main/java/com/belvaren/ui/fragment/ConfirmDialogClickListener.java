/*
 * Handles any button of the demo-mode disclaimer dialog the same way: it turns developer mode off
 * and then turns demo mode on, using the owning fragment's activity, context and fragment manager.
 */
package com.belvaren.ui.fragment;

import android.content.DialogInterface;

import com.belvaren.preferences.DeveloperModePreferences;
import com.belvaren.util.DemoMode;

class ConfirmDialogClickListener implements DialogInterface.OnClickListener {

    final DemoModeDisclaimerFragment owner;

    ConfirmDialogClickListener(DemoModeDisclaimerFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        new DeveloperModePreferences(owner.getActivity()).setDeveloperModeEnabled(false);
        DemoMode.setDemoMode(owner.getContext(), owner.getFragmentManager(), true);
    }
}
