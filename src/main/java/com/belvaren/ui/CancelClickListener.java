/*
 * Dialog button listener that cancels its dialog; EmailActivity sets it as the negative button of
 * its submission-failure alert.
 */
package com.belvaren.ui;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {

	final EmailActivity activity;

	CancelClickListener(EmailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
	}
}
