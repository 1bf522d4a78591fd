/*
 * Collects a new encryption key twice and checks it before SaveKeyClickListener stores it.
 * validateKeys clears old errors, then rejects an empty field, a byte length other than the
 * encryption_key_length resource, or a mismatch, flagging one field. The host activity is told
 * through EncryptionKeyListener after a key is saved.
 */
package com.belvaren.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.DialogFragment;

import com.belvaren_marlin.R;

public class EncryptionKeyDialog extends DialogFragment {

	EncryptionKeyListener listener;
	EditText newKeyField, confirmKeyField;

	private View.OnClickListener saveClickListener = new SaveKeyClickListener(this);
	
	public static EncryptionKeyDialog newInstance() {
		return new EncryptionKeyDialog();
	}
	
	final boolean isKeyValid() {
		return validateKeys(true);
	}
	
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement EncryptionKeyListener, or attaching fails with a
			// ClassCastException.
			listener = (EncryptionKeyListener) activity;
		} catch (ClassCastException cce) {
			throw new ClassCastException(activity.toString() + " must implement EditContactFragment.OnUserActionListener");
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_edit_encryption_key, container, false);
	}
	
	
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		newKeyField = (EditText) view.findViewById(R.id.edttxt_new_encryption_key);
		confirmKeyField = (EditText) view.findViewById(R.id.edttxt_confirm_encryption_key);
		TextView saveButton = (TextView) view.findViewById(R.id.button_save_encryption_key);
		saveButton.setOnClickListener(saveClickListener);
		getDialog().setTitle(getString(R.string.encryption_dialog_title));
		confirmKeyField.addTextChangedListener(new ValidationTextWatcher(this));
	}
	
	final boolean validateKeys(boolean showErrors) {
		EditText currentEdit = null;
		int errorMsg = -1;
		
		newKeyField.setError(null);
		confirmKeyField.setError(null);
		
		String key1 = newKeyField.getText().toString(); 
		String key2 = confirmKeyField.getText().toString();
		
		if (TextUtils.isEmpty(key1) || TextUtils.isEmpty(key2)) {
			errorMsg = R.string.encryption_error_key_not_valid;
			// When both fields are empty, the first one gets the error.
			currentEdit = (TextUtils.isEmpty(key1)) ? newKeyField : confirmKeyField;
		} else if (key1.getBytes().length != getResources().getInteger(R.integer.encryption_key_length)) {
			errorMsg = R.string.encryption_error_key_wrong_length;
			currentEdit = newKeyField;
		} else if (!key1.equals(key2)) {
			errorMsg = R.string.encryption_error_keys_different;
			currentEdit = newKeyField;
		}
		
		// errorMsg and currentEdit are always set together. With showErrors false, a caller can
		// test validity without marking a field, though earlier errors are still cleared above.
		if (errorMsg != -1 && currentEdit != null) {
			if (showErrors)
				showError(currentEdit, errorMsg);
			return false;
		}
		
		return true;
	}
	
	private void showError(EditText field, @StringRes int errorId) {
		field.setError(getString(errorId));
		field.requestFocus();
	}
	
	public interface EncryptionKeyListener {
		public void onEncryptionKeySaved();
	}
	
}
