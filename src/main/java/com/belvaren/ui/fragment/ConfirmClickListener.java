/*
 * On confirm, passes the owning pin dialog's location, pin id and adapter position to
 * onPinDeleted; the values are read from the owner at click time, not at construction.
 */
package com.belvaren.ui.fragment;

import android.content.DialogInterface;

class ConfirmClickListener implements DialogInterface.OnClickListener {
	
	final EditPinDialogFragment owner;
	
	final EditPinDialogFragment.OnPinEditListener callback;

	ConfirmClickListener(EditPinDialogFragment fragment, EditPinDialogFragment.OnPinEditListener listener) {
		owner = fragment;
		callback = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		callback.onPinDeleted(owner.pinLocation, owner.pinId, owner.positionInAdapter);
	}
}
