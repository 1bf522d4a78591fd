/*
 * Turns the Send press of the channel picker into a ConnectionMode by reading the checked row's
 * text from the same string array the dialog lists and comparing it, ignoring case, with the GPRS
 * and satellite strings.
 */
package com.belvaren.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;

import app.iridium.model.ConnectionMode;
import com.belvaren_marlin.R;

class ChannelClickListener implements DialogInterface.OnClickListener {

	final ChannelPickerDialog dialog;

	ChannelClickListener(ChannelPickerDialog dlg) {
		dialog = dlg;
	}

	@Override
	public void onClick(DialogInterface iface, int which) {
		if (dialog.channelListener != null) {
			String[] items = dialog.getResources().getStringArray(R.array.array_general_channels);
			String selection = items[((AlertDialog) iface).getListView().getCheckedItemPosition()];

			// A row matching neither string triggers no callback.
			if (selection.equalsIgnoreCase(dialog.getString(R.string.gprs)))
				dialog.channelListener.onChannelSelected(ConnectionMode.GPRS);

			else if (selection.equalsIgnoreCase(dialog.getString(R.string.satellite)))
				dialog.channelListener.onChannelSelected(ConnectionMode.SATELLITE);
		}
	}
}
