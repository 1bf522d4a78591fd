/*
 * Runnable that replaces the send request's progress dialog with a result dialog. It closes the
 * progress dialog if that is still showing, then builds and shows the alert from the stored
 * builder.
 */
package com.belvaren.ui.fragment;

import android.app.AlertDialog;

class ShowDialogRunnable implements Runnable {

	final AlertDialog.Builder dialogBuilder;
	final WeatherNewRequestFragment.SendRequestTask sendRequestTask;

	ShowDialogRunnable(WeatherNewRequestFragment.SendRequestTask sendRequestTask,
					   final AlertDialog.Builder dialogBuilder) {
		this.sendRequestTask = sendRequestTask;
		this.dialogBuilder = dialogBuilder;
	}

	@Override
	public void run() {
		// Close the previously shown progress dialog, if it's still displaying
		if (sendRequestTask.owner.progressDialog.isShowing()){
			sendRequestTask.owner.progressDialog.dismiss();
		}
		// The dialog is built only when the runnable runs, not when it is constructed.
		final AlertDialog alert = dialogBuilder.create();
		alert.show();
	}
}
