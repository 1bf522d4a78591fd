package com.belvaren.ui.fragment;

import android.content.DialogInterface;

/**
 * Closes the dialog, whichever button was pressed.
 */
class CancelEditEmailClickListener implements DialogInterface.OnClickListener {

	final EditWhitelistFragment owner;

	CancelEditEmailClickListener(EditWhitelistFragment editWhitelistFragment) {
		owner = editWhitelistFragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
