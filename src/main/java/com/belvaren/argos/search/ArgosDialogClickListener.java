/*
 * Reports disclaimer acceptance to the owning DisclaimerDialogFragment's listener on every click,
 * whichever button was pressed.
 */
package com.belvaren.argos.search;

import android.content.DialogInterface;

class ArgosDialogClickListener implements DialogInterface.OnClickListener
{
    final DisclaimerDialogFragment owner;

    ArgosDialogClickListener(DisclaimerDialogFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        this.owner.listener.onArgosDisclaimerAccepted();
    }
}
