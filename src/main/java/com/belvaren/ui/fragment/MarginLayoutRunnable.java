/*
 * Sets the alert text input's left and right margins to twice activity_vertical_margin, with zero
 * top and bottom. The dimension is truncated to int before doubling, so 16.5px gives 32px.
 */
package com.belvaren.ui.fragment;

import android.view.ViewGroup;

import com.belvaren_marlin.R;

class MarginLayoutRunnable implements Runnable {
	final AlertTypeEditDialogFragment fragment;

	MarginLayoutRunnable(AlertTypeEditDialogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		int margin = ((int) fragment.getResources().getDimension(R.dimen.activity_vertical_margin)) * 2;
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) fragment.alertTextInput.getLayoutParams();
		params.setMargins(margin, 0, margin, 0);
	}
}
