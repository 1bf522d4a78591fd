/*
 * Saves a new name for an alert type from the edit dialog's text field, using the button index
 * that DialogShowListener carries. Blank or whitespace-only input shows an error toast and leaves
 * the dialog open. Otherwise the trimmed name is stored through AlertDb, a confirmation toast
 * appears and the dialog is dismissed.
 */
package com.belvaren.ui.fragment;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import com.belvaren.alert.db.AlertDb;
import com.belvaren_marlin.R;

class AlertTypeSaveClickListener implements View.OnClickListener {
	final DialogShowListener showListener;
	final DialogInterface dialog;

	AlertTypeSaveClickListener(DialogShowListener showListener, DialogInterface dialog) {
		this.showListener = showListener;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view) {
		if (!showListener.fragment.alertTextInput.getText().toString().trim().equals("")) {
			AlertDb.renameAlertType(showListener.fragment.getActivity(), showListener.fragment.alertTextInput.getText().toString()
					.trim(), showListener.buttonIndex);
			Toast.makeText(showListener.fragment.getActivity(), R.string.alert_toast_alert_type_changed, Toast.LENGTH_LONG).show();
			dialog.dismiss();
		} else {
			Toast.makeText(showListener.fragment.getActivity(), R.string.alert_toast_Alert_type_edit_no_entry, Toast.LENGTH_LONG).show();
		}
	}
}
