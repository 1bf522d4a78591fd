/*
 * Shows a single-choice list of channels with Send and Cancel buttons; Send goes to
 * ChannelClickListener, which reports the chosen ConnectionMode to the parent fragment through
 * ChannelSelectionListener.
 */
package com.belvaren.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import app.iridium.model.ConnectionMode;
import com.belvaren_marlin.R;

public class ChannelPickerDialog extends DialogFragment {

	public static final String CHANNEL_DIALOG_TAG = "CHOOSE_CHANNEL_TAG";
	ChannelSelectionListener channelListener;
	
	public static ChannelPickerDialog newInstance() {
		return new ChannelPickerDialog();
	}
	
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// The listener comes from the parent fragment, not the activity; the cast fails if that
		// parent doesn't implement the interface, and gives null when there is no parent fragment,
		// which ChannelClickListener checks.
		channelListener = (ChannelSelectionListener) getParentFragment();
	}
	
	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new AlertDialog.Builder(getActivity()) 
			.setTitle(R.string.choose_channel_dialog)
			.setSingleChoiceItems(R.array.array_general_channels, 0, null)
			.setPositiveButton(R.string.send, new ChannelClickListener(this)) 
			.setNegativeButton(R.string.cancel, null) 
			.create();
		return dialog;
	}
	
	public interface ChannelSelectionListener {
		public void onChannelSelected(ConnectionMode channel);
	}
	
}
