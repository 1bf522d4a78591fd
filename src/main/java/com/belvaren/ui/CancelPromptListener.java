/*
 * Button handler that cancels the owning dialog, triggering that dialog's cancel callbacks rather
 * than a plain dismiss.
 */
package com.belvaren.ui;

import android.content.DialogInterface;

/**
 * Listener that cancels the dialog
 */
class CancelPromptListener implements DialogInterface.OnClickListener
{
	final FormsActivity activity;

	CancelPromptListener(FormsActivity $activity)
	{
		activity = $activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int id)
	{
		dialog.cancel();
	}
}
