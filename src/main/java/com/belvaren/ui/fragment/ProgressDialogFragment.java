/*
 * Shows a non-cancelable dialog that holds only an indeterminate progress spinner. onCreateDialog
 * keeps the built dialog in a field so dismissProgress can close it later. Calling dismissProgress
 * before the dialog exists, or once it is hidden, does nothing.
 */
package com.belvaren.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

public class ProgressDialogFragment extends DialogFragment {

	private Dialog progressDialog;

	public static ProgressDialogFragment newInstance() {
		return new ProgressDialogFragment();
	}
	

	public void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
       AlertDialog.Builder projectProgressDialog = new AlertDialog.Builder(getContext());
        ProgressBar progressBar = new ProgressBar(getContext());
        progressBar.setIndeterminate(true);

        projectProgressDialog.setView(progressBar);
        projectProgressDialog.setCancelable(false);
        // The fragment flag is set as well, because DialogFragment applies its own cancelable
        // setting to the dialog it shows.
        setCancelable(false);

        progressDialog = projectProgressDialog.create();
        return progressDialog;
    }

}
