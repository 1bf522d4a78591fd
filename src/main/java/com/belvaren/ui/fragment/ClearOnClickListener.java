package com.belvaren.ui.fragment;

import android.view.View;

/**
 * Any click opens the add dialog with an empty input.
 */
class ClearOnClickListener implements View.OnClickListener {
	final EditWhitelistFragment fragment;

	ClearOnClickListener(EditWhitelistFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View view) {
		fragment.showAddDialog(null);
	}
}
