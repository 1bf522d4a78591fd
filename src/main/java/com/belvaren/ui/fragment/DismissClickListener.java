/*
 * Dialog button listener that calls onPositiveAction on the owning InvalidDemoMapDialogFragment's
 * listener for any button, and does nothing when that listener is null.
 */
package com.belvaren.ui.fragment;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {

	final InvalidDemoMapDialogFragment owner;

	DismissClickListener(InvalidDemoMapDialogFragment owner) {
		super();

		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		if (owner.listener != null)
			owner.listener.onPositiveAction();
	}

}
