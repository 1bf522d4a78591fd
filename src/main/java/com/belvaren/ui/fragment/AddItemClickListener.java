/*
 * Handles the save button of the whitelist add dialog. It closes the dialog only if the typed
 * email passes validateEmail. It then appends the trimmed address, saves the whitelist, refreshes
 * the adapter and scrolls to the new entry.
 */
package com.belvaren.ui.fragment;

import android.app.AlertDialog;
import android.view.View;

class AddItemClickListener implements View.OnClickListener {
	final EditDialogShowListener showListener;
	final AlertDialog dialog;

	AddItemClickListener(EditDialogShowListener showListener, AlertDialog dialog) {
		this.showListener = showListener;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view) {
		String email = showListener.inputText.getText().toString();
		if (showListener.owner.validateEmail(showListener.inputText)) {
			dialog.dismiss();
			showListener.owner.emails.addLast(email.trim());
			showListener.owner.saveWhitelist();
			showListener.owner.adapter.notifyDataSetChanged();
			// The lookup trims again so it matches the trimmed string that was just appended.
			int index = showListener.owner.adapter.getPosition(email.trim());
			showListener.owner.listView.smoothScrollToPosition(index);
		}
	}
}
