/*
 * Select-all button for the developer forms dialog. It sets every form to true through the
 * fragment and confirms with a short toast, and the dialog stays open.
 */
package com.belvaren.ui.fragment;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import com.belvaren_marlin.R;

class SelectAllFormsListener implements View.OnClickListener {

	final AlertDialog dialog;
	final DeveloperModeFormsDialogFragment developerFragment;

	SelectAllFormsListener(final DeveloperModeFormsDialogFragment developerFragment, final AlertDialog dialog) {
		this.developerFragment = developerFragment;
		this.dialog = dialog;
	}

	@Override
	public void onClick(final View v) {
		developerFragment.setAllSelected(dialog, true);
		Toast.makeText(developerFragment.getActivity(),
				developerFragment.getString(R.string.text_admin_developer_mode_forms_all_forms_have_been_selected),
				Toast.LENGTH_SHORT)
				.show();
	}
}
