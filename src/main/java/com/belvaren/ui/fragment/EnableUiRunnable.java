/*
 * Runnable that, on the owning DataConsumptionFragment, sets its listener's loading state to true,
 * enables home-up and refreshes its views.
 */
package com.belvaren.ui.fragment;

class EnableUiRunnable implements Runnable {

	final DataConsumptionFragment owner;

	EnableUiRunnable(DataConsumptionFragment owner) {
		super();

		this.owner = owner;
	}

	@Override
	public void run() {

		owner.listener.setLoading(true);

		owner.setHomeUpEnabled(true);
		owner.updateViews();
	}

}
