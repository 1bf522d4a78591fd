/*
 * Offers edit, delete or cancel for one alert type. showOptions builds an instance carrying the
 * type id in its arguments and shows it under EDIT_DELETE_TAG. onCreateDialog reads the id back
 * and hands it to the edit and delete button listeners, which open follow-up dialogs under
 * EDIT_TAG or DELETE_TAG.
 */
package com.belvaren.ui.fragment;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.belvaren.util.DialogUtils;
import com.belvaren_marlin.R;

public class AlertTypeOptionsDialog extends DialogFragment {

	public static final String EDIT_DELETE_TAG = "alert_edit_delete_type_prompt", EDIT_TAG = "alert_edit_type_prompt",
			DELETE_TAG = "alert_delete_type_prompt";
	private static final String ARG_ALERT_TYPE_ID = "alert_type_id";
	
	public static void showOptions(FragmentManager fm, int alertTypeId) {
		DialogUtils.showDialog(fm, newInstance(alertTypeId), EDIT_DELETE_TAG);
	}
	
	public static AlertTypeOptionsDialog newInstance(int alertTypeId) {
		AlertTypeOptionsDialog fragment = new AlertTypeOptionsDialog();
		Bundle args = new Bundle();
		args.putInt(ARG_ALERT_TYPE_ID, alertTypeId);
		fragment.setArguments(args);
		
		return fragment;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Keeping the id in the argument bundle lets it survive the fragment being recreated;
		// getArguments() would be null for an instance not built through newInstance.
		int typeId = getArguments().getInt(ARG_ALERT_TYPE_ID);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
			.setTitle(R.string.alert_prompt_edit_delete_alert_type_title)
			.setMessage(R.string.alert_prompt_edit_delete_alert_type_message)
			.setNeutralButton(R.string.delete, new DeleteTypeClickListener(this, typeId))
			.setPositiveButton(R.string.alert_prompt_edit, new EditTypeClickListener(this, typeId))
			.setNegativeButton(R.string.cancel, new ConfirmDialogNoOpListener(this));
		
		return builder.create();
	}

}
