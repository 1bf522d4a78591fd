/*
 * Dialog button handler that closes its dialog with a plain dismiss, keeping a reference to its
 * owning fragment.
 */
package com.belvaren.ui.fragment;

import android.content.DialogInterface;

class DismissClickListener2 implements DialogInterface.OnClickListener {
    final DemoModeDisclaimerFragment owner;


    DismissClickListener2(DemoModeDisclaimerFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
