/*
 * Dialog button handler that hands the intent captured at construction to the forms activity's
 * sendForm, whichever button was pressed.
 */
package com.belvaren.ui;

import android.content.DialogInterface;
import android.content.Intent;

class IntentDialogListener implements DialogInterface.OnClickListener
{
    final FormsActivity activity;
    final Intent intent;

    IntentDialogListener(FormsActivity $activity, Intent $intent)
    {
        activity = $activity;
        intent = $intent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        activity.sendForm(intent);
    }
}
