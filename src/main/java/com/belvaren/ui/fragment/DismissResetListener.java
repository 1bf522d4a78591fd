package com.belvaren.ui.fragment;

import android.content.DialogInterface;

/**
 * Calls rememberDialog with null and DialogType.NONE however the dialog is dismissed.
 */
class DismissResetListener implements DialogInterface.OnDismissListener {
	final EditWhitelistFragment fragment;

	DismissResetListener(EditWhitelistFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		fragment.rememberDialog(null, EditWhitelistFragment.DialogType.NONE);
	}
}
