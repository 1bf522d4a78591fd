/*
 * Forwards an edit click on a row to the adapter's listener, with the transmitter of the item
 * bound to that row.
 */
package com.belvaren.map.argos.settings.accounts.list;

import android.view.View;

class EditClickListener implements View.OnClickListener {
	final ArgosAccountsAdapter adapter;
	final ArgosAccountItem item;

	EditClickListener(ArgosAccountsAdapter adapter, ArgosAccountItem item) {
		this.adapter = adapter;
		this.item = item;
	}

	@Override
	public void onClick(View view) {
		adapter.listener.onEditAccount(item.getAccount());
	}
}
