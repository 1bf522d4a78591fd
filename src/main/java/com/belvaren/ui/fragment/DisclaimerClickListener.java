/*
 * Opens a DisclaimerDialog with the given title and the bound TextView's current text, shown
 * through DialogUtils under a fixed tag. The text is read at click time, not at construction.
 */
package com.belvaren.ui.fragment;

import android.view.View;
import android.widget.TextView;

import com.belvaren.disclaimer.DisclaimerDialog;
import com.belvaren.util.DialogUtils;

class DisclaimerClickListener implements View.OnClickListener {
	final AboutFragment fragment;
	final String title;
	final TextView view;

	DisclaimerClickListener(AboutFragment fragment, String title, TextView view) {
		this.fragment = fragment;
		this.title = title;
		this.view = view;
	}

	@Override
	public void onClick(View v) {
		DisclaimerDialog d = DisclaimerDialog.newInstance(title, view.getText().toString());

		DialogUtils.showDialog(fragment.getFragmentManager(), d, "DISCLAIMER_DIALOG_TAG");
	}
}
