package com.belvaren.ui.fragment;

import android.view.View;

/**
 * Forwards clicks to the owning fragment's sendAlert.
 */
class ContactsSendClickListener implements View.OnClickListener {

	final ChooseContactsFragment owner;

	ContactsSendClickListener(ChooseContactsFragment owner) {
		super();

		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		owner.sendAlert();
	}

}
