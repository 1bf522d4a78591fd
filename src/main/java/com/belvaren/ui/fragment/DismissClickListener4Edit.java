/*
 * Dismisses the dialog whose button was pressed and does nothing else.
 */
package com.belvaren.ui.fragment;

import android.content.DialogInterface;

class DismissClickListener4Edit implements DialogInterface.OnClickListener {

	final EditWhitelistFragment owner;

	DismissClickListener4Edit(EditWhitelistFragment editWhitelistFragment) {
		owner = editWhitelistFragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
