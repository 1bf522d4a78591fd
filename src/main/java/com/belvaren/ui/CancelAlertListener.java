/*
 * Dialog button handler that cancels the dialog it belongs to, which also runs any cancel listener
 * registered on that dialog, whichever button id fired.
 */
package com.belvaren.ui;

import android.content.DialogInterface;

/**
 * Listener for canceling dialog alerts.
 */
class CancelAlertListener implements DialogInterface.OnClickListener
{
    final FormsActivity activity;

    CancelAlertListener(FormsActivity $activity)
    {
        activity = $activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id)
    {
	    dialog.cancel();
    }
}
