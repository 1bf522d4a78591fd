/*
 * Once the alert-type edit dialog is shown, gives its positive button a click handler of its own.
 * A blank entry can then keep the dialog open instead of the default close on click. getButton
 * only returns a button after show, hence the wiring here.
 */
package com.belvaren.ui.fragment;

import android.content.DialogInterface;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

class DialogShowListener implements DialogInterface.OnShowListener {
	final AlertTypeEditDialogFragment fragment;
	final int buttonIndex;

	DialogShowListener(AlertTypeEditDialogFragment fragment, int buttonIndex) {
		this.fragment = fragment;
		this.buttonIndex = buttonIndex;
	}

	@Override
	public void onShow(DialogInterface dialog) {

		Button saveButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
		saveButton.setOnClickListener(new AlertTypeSaveClickListener(this, dialog));
	}
}
