/*
 * Forwards a purge click on a row to the adapter's listener, passing the transmitter of the item
 * the row was bound to.
 */
package com.belvaren.map.argos.settings.accounts.list;

import android.view.View;

/**
 * Item click listener implementations
 */
class PurgeClickListener implements View.OnClickListener {
	final ArgosAccountsAdapter adapter;
	final ArgosAccountItem item;

	PurgeClickListener(ArgosAccountsAdapter adapter, ArgosAccountItem item) {
		this.adapter = adapter;
		this.item = item;
	}

	@Override
	public void onClick(View view) {
		adapter.listener.onPurgeAccount(item.getAccount());
	}
}
