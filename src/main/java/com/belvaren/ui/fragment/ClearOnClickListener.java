package com.belvaren.ui.fragment;

import android.view.View;

/**
 * Any click clears the fragment's dialog type by passing null.
 */
class ClearOnClickListener implements View.OnClickListener {
	final SavedItemsFragment fragment;

	ClearOnClickListener(SavedItemsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View view) {
		fragment.setDialogType(null);
	}
}
