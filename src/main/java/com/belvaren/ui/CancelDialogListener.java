/*
 * Dialog button handler that cancels its dialog for any button id, so a cancel listener on that
 * dialog runs as well.
 */
package com.belvaren.ui;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener
{
    final FormsActivity activity;

    CancelDialogListener(FormsActivity $activity)
    {
        activity = $activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id)
    {
	    dialog.cancel();
    }
}
