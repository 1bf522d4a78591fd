/*
 * Pairs a transmitter account with its sync record for one list row; the record may be null, which
 * the adapter shows as not available.
 */
package com.belvaren.map.argos.settings.accounts.list;

import com.belvaren.argos.model.ArgosSyncAccount;
import com.belvaren.argos.model.TransmitterRef;

public class ArgosAccountItem {
	private TransmitterRef account;
	private ArgosSyncAccount sync;

	public ArgosAccountItem(TransmitterRef account, ArgosSyncAccount sync) {
		this.account = account;
		this.sync = sync;
	}

	public TransmitterRef getAccount() {
		return account;
	}

	public ArgosSyncAccount getSync() {
		return sync;
	}
}
