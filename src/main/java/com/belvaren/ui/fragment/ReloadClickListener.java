/*
 * Click listener that makes the owning ChooseContactsFragment send its alert on any click.
 */
package com.belvaren.ui.fragment;

import android.view.View;

class ReloadClickListener implements View.OnClickListener {

	final ChooseContactsFragment owner;

	ReloadClickListener(ChooseContactsFragment owner) {
		super();

		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		owner.sendAlert();
	}

}
