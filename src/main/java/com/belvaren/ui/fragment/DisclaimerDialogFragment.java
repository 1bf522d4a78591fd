/*
 * One-button dialog that shows the user agreement text under the disclaimer title. The OK button
 * has no listener, so a tap only closes the dialog.
 */
package com.belvaren.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.belvaren_marlin.R;

/**
 * Dialog showing the user agreement disclaimer.
 */
public class DisclaimerDialogFragment extends DialogFragment {

	public DisclaimerDialogFragment() {
		// Empty constructor required for DialogFragment
	}

	/**
	 * Factory with no arguments; the dialog needs no parameters.
	 */
	public static DisclaimerDialogFragment newInstance() {
		return new DisclaimerDialogFragment();
	}

	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.clsa_disclaimer);
		builder.setMessage(R.string.user_agreement);
		builder.setPositiveButton(R.string.ok_cammelcase, null);
		return builder.create();
	}
}
