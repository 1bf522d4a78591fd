/*
 * Dialog button handler that finishes the forms activity, whichever button id it is wired to.
 */
package com.belvaren.ui;

import android.content.DialogInterface;

/**
 * Listener that finishes the activity
 */
class FinishActivityClickListener implements DialogInterface.OnClickListener
{
    final FormsActivity activity;

    FinishActivityClickListener(FormsActivity $activity)
    {
        activity = $activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id)
    {
		activity.finish();
	}

}
