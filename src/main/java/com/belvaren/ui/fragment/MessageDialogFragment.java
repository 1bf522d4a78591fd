/*
 * Message dialog whose title, message and cancelability travel in the arguments Bundle, so a
 * recreated fragment rebuilds the same dialog. onCreate reads them back, and onCreateDialog
 * applies them and adds one OK button that dismisses.
 */
package com.belvaren.ui.fragment;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.belvaren_marlin.R;

public class MessageDialogFragment extends DialogFragment {

	private String message;
	private String title;
	/**
	 * Stays false when there are no arguments, so the dialog is then not cancelable.
	 */
	private boolean cancelable = false;
	
	public static MessageDialogFragment newInstance(String mTitle, String mMessage, boolean mCancelable) {
	    MessageDialogFragment fragment = new MessageDialogFragment();
	    Bundle args = new Bundle();
	    fragment.setArguments(args);
	    
	    args.putString("mTitle", mTitle);
	    args.putString("mMessage", mMessage);
	    args.putBoolean("isCancelable", mCancelable);
	    
	    return fragment;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (getArguments() != null) {
			message = getArguments().getString("mMessage");
			title = getArguments().getString("mTitle");
			cancelable = getArguments().getBoolean("isCancelable");
		}
    }

	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        // Set on the fragment rather than the builder, since DialogFragment applies its own
        // cancelable flag to the dialog it shows.
        setCancelable(cancelable);
        
        // A null title or message is not set, so a message-only dialog shows no title area.
        if (title != null) {
        builder.setTitle(title);
        }
        if (message != null) {
        builder.setMessage(message);
        }
        
        builder.setPositiveButton(getResources().getString(R.string.ok_cammelcase), new DismissDialogClickListener(this));
        
        return builder.create();
    }
}
