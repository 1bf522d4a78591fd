/*
 * When the edit button is pressed, opens an AlertTypeEditDialogFragment for the stored alert type
 * id through the options dialog's fragment manager, under EDIT_TAG.
 */
package com.belvaren.ui.fragment;

import android.content.DialogInterface;

import com.belvaren.util.DialogUtils;

class EditTypeClickListener implements DialogInterface.OnClickListener {
	
	final AlertTypeOptionsDialog dialog;
	
	final int alertTypeId;
	
	EditTypeClickListener(AlertTypeOptionsDialog dlg, int typeId) {
		dialog = dlg;
		alertTypeId = typeId;
	}
	
	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
		AlertTypeEditDialogFragment newFragment = AlertTypeEditDialogFragment.newInstance(alertTypeId);
		DialogUtils.showDialog(dialog.getFragmentManager(), newFragment, AlertTypeOptionsDialog.EDIT_TAG);
	}
}
