/*
 * Listener for MessageDialogFragment's OK button; it dismisses the dialog whatever button index it
 * receives.
 */
package com.belvaren.ui.fragment;

import android.content.DialogInterface;

class DismissDialogClickListener implements DialogInterface.OnClickListener {
	final MessageDialogFragment fragment;

	DismissDialogClickListener(MessageDialogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(DialogInterface dlg, int btn) {
		dlg.dismiss();
	}
}
