package com.belvaren.ui.fragment;

import android.app.AlertDialog;
import android.view.View;

class AddItemClickListener implements View.OnClickListener {
	final EditDialogShowListener adapterItem;
	final AlertDialog dialog;

	AddItemClickListener(EditDialogShowListener adapterItem, AlertDialog dialog) {
		this.adapterItem = adapterItem;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view) {
		String s = adapterItem.inputText.getText().toString();
		// Validity is checked on the raw text, but the trimmed text is stored and used for the
		// scroll lookup. The whitelist is saved before the list refreshes.
		if (adapterItem.owner.validateEmail(adapterItem.inputText)) {
			dialog.dismiss();
			adapterItem.owner.emails.addLast(s.trim());
			adapterItem.owner.saveWhitelist();
			adapterItem.owner.adapter.notifyDataSetChanged();
			int ii = adapterItem.owner.adapter.getPosition(s.trim());
			adapterItem.owner.listView.smoothScrollToPosition(ii);
		}
	}
}
