package com.belvaren.ui.fragment;

import android.content.DialogInterface;

import com.belvaren.util.DialogUtils;
import com.belvaren_marlin.R;

/**
 * Deleting goes through a DeleteAlertTypeDialogFragment prompt for the same alert type id, shown under
 * DELETE_TAG, rather than happening here.
 */
class DeleteTypeClickListener implements DialogInterface.OnClickListener {

	final AlertTypeOptionsDialog dialog;

	final int alertTypeId;

	DeleteTypeClickListener(AlertTypeOptionsDialog dlg, int typeId) {
		dialog = dlg;
		alertTypeId = typeId;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
		DeleteAlertTypeDialogFragment newFragment;

		newFragment = DeleteAlertTypeDialogFragment.newInstance(
				dialog.getString(R.string.alert_prompt_delete_alert_type_title),
				dialog.getString(R.string.alert_prompt_delete_alert_type_message), alertTypeId);
		DialogUtils.showDialog(dialog.getFragmentManager(), newFragment, AlertTypeOptionsDialog.DELETE_TAG);
	}
}
