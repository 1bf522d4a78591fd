/*
 * Positive button of the no-VMS dialog. It starts CommunicationSettingsActivity for a result with
 * request code 1, then closes the dialog.
 */
package com.belvaren.ui.fragment;

import android.content.DialogInterface;
import android.content.Intent;

import com.belvaren.ui.CommunicationSettingsActivity;

class OpenCommunicationSettingsListener implements DialogInterface.OnClickListener {

	final VmsNotConnectedDialogFragment vmsFragment;

	OpenCommunicationSettingsListener(final VmsNotConnectedDialogFragment vmsFragment) {
		this.vmsFragment = vmsFragment;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		final Intent intent = new Intent(vmsFragment.getActivity(), CommunicationSettingsActivity.class);
		// Started from the activity, so the result goes to the activity's onActivityResult and not
		// to a fragment.
		vmsFragment.getActivity().startActivityForResult(intent, 1);
		dialog.dismiss();
	}
}
