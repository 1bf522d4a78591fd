/*
 * Forwards a sync click to the adapter's listener with the item's sync record; the adapter hides
 * the button when that record is null.
 */
package com.belvaren.map.argos.settings.accounts.list;

import android.view.View;

class SyncClickListener implements View.OnClickListener {
	final ArgosAccountsAdapter adapter;
	final ArgosAccountItem item;

	SyncClickListener(ArgosAccountsAdapter adapter, ArgosAccountItem item) {
		this.adapter = adapter;
		this.item = item;
	}

	@Override
	public void onClick(View view) {
		adapter.listener.onSyncAccount(item.getSync());
	}
}
