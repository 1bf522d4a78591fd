package com.belvaren.ui.fragment;

import android.content.DialogInterface;

/**
 * Calls reset with null and DialogType.NONE however the dialog is dismissed.
 */
class DismissResetListener implements DialogInterface.OnDismissListener {
	final SavedItemsFragment fragment;

	DismissResetListener(SavedItemsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		fragment.reset(null, SavedItemsFragment.DialogType.NONE);
	}
}
