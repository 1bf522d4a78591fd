/*
 * Asks for a password before encryption settings open. The password field's Done action and the
 * Done button both lead to submit, which validates the text. On a match, submit calls back the
 * host activity and dismisses the dialog. The host must implement OnUserActionListener, which
 * onAttach checks. onCreateView sets the title and shows the soft keyboard with focus in the
 * field.
 */
package com.belvaren.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.belvaren.ui.widget.StyleableButton;
import com.belvaren.ui.widget.StyleableEditText;
import com.belvaren_marlin.R;

public class EncryptionSettingsAuthDialogFragment extends DialogFragment implements TextView.OnEditorActionListener, View.OnClickListener {

    /**
     * Implemented by the host activity, and called only after a correct password.
     */
    public interface OnUserActionListener {
        void onAuthenticated();
    }

    private static final String PASSWORD = "pirop";

    private StyleableEditText passwordField;

    private OnUserActionListener listener;

    private boolean dismissOnResume = false;

    public static EncryptionSettingsAuthDialogFragment newInstance() {
        return new EncryptionSettingsAuthDialogFragment();
    }

    /**
     * Empty or wrong input keeps the dialog open, with the field focused for another try.
     */
    private void submit() {
        boolean isValidPassword = validatePassword();
        if (isValidPassword) {
            listener.onAuthenticated();
            dismiss();
        }
    }

    /**
     * Empty text sets an inline error on the field, while nonempty text that differs from PASSWORD
     * gets a toast instead. Only an exact, case-sensitive match returns true.
     */
    private boolean validatePassword() {
        boolean isValidPassword = false;

        String userEnteredPassword = this.passwordField.getText().toString();
        if (TextUtils.isEmpty(userEnteredPassword)) {
            passwordField.setError(this.getActivity().getString(R.string.error_validation_fieldCannotBeEmpty));
            passwordField.requestFocus();
        } else {
            if (!userEnteredPassword.equals(PASSWORD)) {
                Toast.makeText(
                        this.getActivity(),
                        R.string.toast_authentication_dialog_incorrect_password,
                        Toast.LENGTH_SHORT).show();
                passwordField.requestFocus();
            } else {
                isValidPassword = true;
            }
        }
        return isValidPassword;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Throws at attach time when the host lacks the callback, instead of failing later in
            // submit.
            listener = (OnUserActionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement EncryptionSettingsAuthenticationDialogFragment.OnUserActionListener");
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_edit_encryption_settings_authentication_done) {
            submit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_encryption_settings_authentication, container);
        this.passwordField = (StyleableEditText) view.findViewById(R.id.edttxt_edit_encryption_settings_authentication_password);
        TextView label = (TextView) view.findViewById(R.id.txt_edit_encryption_settings_authentication_label);
        label.setText(getString(R.string.open_encryption_settings_label));

        StyleableButton doneButton = (StyleableButton) view.findViewById(R.id.btn_edit_encryption_settings_authentication_done);
        doneButton.setOnClickListener(this);

        // getDialog is non-null only when the fragment is shown as a dialog, which this method
        // requires.
        getDialog().setTitle(getString(R.string.open_encryption_settings_title));
        passwordField.requestFocus();
        // Asks for the keyboard to appear with the window, so typing can begin at once.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        passwordField.setOnEditorActionListener(this);

        return view;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // Only the Done action submits and is consumed; other actions return false and get default
        // handling.
        if (EditorInfo.IME_ACTION_DONE == actionId) {
            handled = true;
            submit();
        }
        return handled;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (dismissOnResume) {
            dismiss();
        }
    }
}
