package com.belvaren.map.argos.settings.accounts.list;

import com.belvaren.argos.model.ArgosSyncAccount;
import com.belvaren.argos.model.ArgosAccount;

/**
 * Pairs an account with its latest sync record. The sync record may be null, and the adapter then
 * shows "not available".
 */
public class ArgosAccountItem {
	private ArgosAccount account;
	private ArgosSyncAccount sync;

	public ArgosAccountItem(ArgosAccount account, ArgosSyncAccount sync) {
		this.account = account;
		this.sync = sync;
	}

	public ArgosAccount getAccount() {
		return account;
	}

	public ArgosSyncAccount getSync() {
		return sync;
	}
}
