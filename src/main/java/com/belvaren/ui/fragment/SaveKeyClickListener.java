/*
 * Handles the save button. After full validation with errors shown, it stores the first field's
 * text through KeyStoreAesHelper under a fixed alias. On success it toasts, notifies the listener
 * and dismisses; on failure it only toasts and leaves the dialog open.
 */
package com.belvaren.ui.fragment;

import android.view.View;
import android.widget.Toast;

import com.belvaren.util.KeyStoreAesHelper;
import com.belvaren_marlin.R;

class SaveKeyClickListener implements View.OnClickListener {

	final EncryptionKeyDialog dialog;

	SaveKeyClickListener(EncryptionKeyDialog newKeyDialog) {
		dialog = newKeyDialog;
	}

	@Override
	public void onClick(View v) {
		if (dialog.isKeyValid()) {
			boolean success = KeyStoreAesHelper.storeEncryptionKey(dialog.getActivity(), dialog.newKeyField.getText()
					.toString(), "ALIAS_ENCRYPTION_KEY_PIROP_OBSERVERS");
			if (success) {
				Toast.makeText(dialog.getActivity(), R.string.encryption_toast_new_key_saved, Toast.LENGTH_SHORT)
						.show();
				dialog.listener.onEncryptionKeySaved();
				dialog.dismiss();
			} else
				Toast.makeText(dialog.getActivity(), R.string.encryption_toast_error_saving_key, Toast.LENGTH_LONG)
						.show();
		}
	}
}
