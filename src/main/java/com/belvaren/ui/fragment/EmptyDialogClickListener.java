/*
 * Dialog button listener with an empty body, so the button keeps only the dialog's own default
 * behavior, such as dismissing.
 */
package com.belvaren.ui.fragment;

import android.content.DialogInterface;

class EmptyDialogClickListener implements DialogInterface.OnClickListener {
	final AlertTypeEditDialogFragment fragment;

	EmptyDialogClickListener(AlertTypeEditDialogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
	}
}
