/*
 * Starts the purge when the dialog's OK button is pressed. It passes the picker's value as read at
 * that moment to PurgeOldDataTask, along with the account's username, and the activity serves as
 * both the context and the callback.
 */
package com.belvaren.map.argos.settings.accounts.list;

import android.content.DialogInterface;
import android.widget.NumberPicker;

import com.belvaren.argos.model.TransmitterRef;
import com.belvaren.argos.search.PurgeOldDataTask;

class PurgeDialogClickListener implements DialogInterface.OnClickListener {
	final ArgosManageAccountsActivity activity;
	final TransmitterRef account;
	final NumberPicker picker;

	PurgeDialogClickListener(ArgosManageAccountsActivity activity, TransmitterRef account, NumberPicker picker) {
		this.activity = activity;
		this.account = account;
		this.picker = picker;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int i) {
		new PurgeOldDataTask(activity, activity, account.getUsername()).execute(picker.getValue());
	}
}
