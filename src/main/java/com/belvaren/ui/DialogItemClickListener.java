package com.belvaren.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

/**
 * Passes the checked item of the dialog's list to the map activity
 */
class DialogItemClickListener implements DialogInterface.OnClickListener {
	final MapActivity activity;

	DialogItemClickListener(MapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		final ListView lv = ((AlertDialog) dialog).getListView();
		// Needs a single-choice list of String items with a row checked; with none checked, the
		// position is -1.
		String group = (String) lv.getAdapter().getItem(lv.getCheckedItemPosition());
		this.activity.selectMapLayer(group);
	}
}
