package com.belvaren.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.belvaren.datacounter.AppPreferences;
import com.belvaren.ui.widget.StyleableButton;
import com.belvaren.ui.widget.StyleableEditText;
import com.belvaren.util.KioskUtils;
import com.belvaren_marlin.R;

import org.apache.commons.lang3.math.NumberUtils;

public class AdminConsoleAuthenticationFragment extends DialogFragment
		implements TextView.OnEditorActionListener, View.OnClickListener {

	private static final String TAG = "AdminConsoleAuthenticationFragment";
	private static final String FALLBACK_PASSWORD = "Sw0rdfish";
	OnUserActionListener listener;
	private StyleableEditText passwordField;

	private boolean isValidPassword(String enteredPassword) {
		String retrievedPassword = KioskUtils.generateYearMonthCode(getActivity(), getStoredCode());

		if (!NumberUtils.isNumber(retrievedPassword)) {
			// Check for the default password
			return retrievedPassword.equals(FALLBACK_PASSWORD)
					&& enteredPassword.equals(FALLBACK_PASSWORD);
		}

		try {
			int enteredPasswordInt = Integer.parseInt(enteredPassword);
			int retrievedMonth = Integer.parseInt(retrievedPassword);

			int monthFlag = Math.abs(enteredPasswordInt - retrievedMonth);

			return monthFlag < 2;
		} catch (NumberFormatException ex) {
			// not a whole number: rejected below
		}
		return false;
	}

	/**
	 * Used to create a new instance of
	 * {@link AdminConsoleAuthenticationFragment}.
	 * 
	 * @return A new instance of {@link AdminConsoleAuthenticationFragment}.
	 */
	public static AdminConsoleAuthenticationFragment newInstance() {
		return new AdminConsoleAuthenticationFragment();
	}

	/**
	 * Returns the stored code the expected password is derived from.
	 * 
	 * @return the stored code, or an empty string when not attached
	 */
	private String getStoredCode() {
		
		if (getActivity() == null)
			return "";

		return new AppPreferences(getActivity().getApplicationContext()).getGpsDate("");
	}

	private void submit() {
		// This is called when the "Ok" / "Done" button on the fragment is
		// clicked.
		if (validateInput()) {
			listener.onAuthenticated();
			dismiss();
		}
	}

	private boolean validateInput() {
		if (getActivity().getResources().getBoolean(R.bool.isDevelopment)) {
			return true;
		} else {

			if (passwordField.getText().toString() == null
					|| passwordField.getText().toString().length() == 0) {
				passwordField.setError(getActivity().getString(
						R.string.error_validation_fieldCannotBeEmpty));
				passwordField.requestFocus();
				return false;
			}

			if (!isValidPassword(passwordField.getText().toString())) {
				Toast.makeText(
						getActivity(),
						R.string.toast_authentication_dialog_incorrect_password,
						Toast.LENGTH_SHORT).show();
				passwordField.requestFocus();
				return false;
			}
		}

		return true;
	}

	/**
	 * Handle the IME "Done" action.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

		if (EditorInfo.IME_ACTION_DONE == actionId) {
			// If this was invoked by the keyboard from the pin entry
			submit();
			return true;
		}

		return false;
	}

	/**
	 * Container Activity must implement this interface.
	 */
	public interface OnUserActionListener {
		/**
		 * Called when the pin has been successfully entered and authenticated.
		 */
		public void onAuthenticated();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		try {
			listener = (OnUserActionListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(
					context.toString()
							+ " must implement AdminConsoleAuthenticationFragment.OnUserActionListener");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_adminConsoleAuthentication_done:
			submit();
			break;

		default:
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_adminconsole_authentication, container);
		passwordField = view.findViewById(R.id.edttxt_adminConsoleAuthentication_password);
		StyleableButton doneButton = (StyleableButton) view.findViewById(R.id.btn_adminConsoleAuthentication_done);
		doneButton.setOnClickListener(this);

		// Set the title for the dialog
		getDialog().setTitle(
				getString(R.string.title_dialog_adminConsoleAuthentication)
						+ " " + getStoredCode());
		passwordField.requestFocus();
		getDialog()
				.getWindow()
				.setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		passwordField.setOnEditorActionListener(this);
		return view;
	}

}
