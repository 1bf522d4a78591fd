/*
 * Shows a password dialog and, on a correct entry, notifies the host activity through
 * OnAuthenticatedListener and closes. Both the Done button and the keyboard Done action call
 * submitAuthentication, which validates before notifying. The host must implement
 * OnAuthenticatedListener, because onAttach casts the context and throws ClassCastException
 * otherwise.
 */
package com.belvaren.thailand.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.belvaren_marlin.R;

/**
 * Dialog Fragment to get the user's access to admin console
 */
public class AuthenticationDialogFragment extends DialogFragment implements View.OnClickListener,
        TextView.OnEditorActionListener {
    /**
     * isPasswordValid compares the input against this value in full and case-sensitively.
     */
    private static final String PASSWORD = "SDA-vmsGEN2";

    private EditText passwordField;

    /**
     * Checks if the provided password matches the required admin access password.
     *
     * @param password
     *            the password that needs to be validated
     *
     * @return true, if the password matches the admin access password, otherwise false
     */
    private boolean isPasswordValid(final String password) {
        // An exact, case-sensitive match is required, so surrounding spaces make it fail.
        return password.equals(PASSWORD);
    }

    private OnAuthenticatedListener listener;

    public interface OnAuthenticatedListener {
        void onAuthenticated();
    }

    public static AuthenticationDialogFragment newInstance() {

        // The arguments bundle is empty; the fragment reads none.
        final Bundle args = new Bundle();

        final AuthenticationDialogFragment fragment = new AuthenticationDialogFragment();
        fragment.setArguments(args);

        return fragment;
    }

    private void submitAuthentication() {
        if (validateInput()) {
            // listener is set in onAttach, so this relies on the fragment being attached when the
            // user submits.
            listener.onAuthenticated();
            dismiss();
        }
    }

    private boolean validateInput() {
        // The empty check runs first, so an empty field gets an inline field error rather than the
        // incorrect-password toast.
        if (passwordField.getText().toString().length() == 0) {
            passwordField.setError(getActivity().getString(R.string.error_validation_fieldCannotBeEmpty));
            passwordField.requestFocus();
            return false;
        }

        if (!isPasswordValid(passwordField.getText().toString())) {
            // The typed text is left in place for correction; only focus is moved back.
            Toast.makeText(getActivity(), R.string.toast_authentication_dialog_incorrect_password, Toast.LENGTH_SHORT)
                    .show();
            passwordField.requestFocus();
            return false;
        }

        return true;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        try {
            // Ties the fragment to its host; the rethrown exception puts the host in its message.
            listener = (OnAuthenticatedListener) context;
        } catch (final ClassCastException e) {
            throw new ClassCastException(
                    context.toString() + " must implement AdminConsoleAuthenticationFragment.OnUserActionListener");
        }
    }

    @Override
    public void onClick(final View v) {
        // Only the Done button is wired to this listener.
        switch (v.getId()) {
            case R.id.btn_thailand_settings_authentication_done: {
                submitAuthentication();
                break;
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialog_thailand_settings_authentication, container);

        passwordField = (EditText) view.findViewById(R.id.edttxt_thailand_settings_authentication_password);

        final Button doneButton = (Button) view.findViewById(R.id.btn_thailand_settings_authentication_done);
        doneButton.setOnClickListener(this);

        getDialog().setTitle(getString(R.string.fa_title_dialog_settings_authentication));

        passwordField.requestFocus();
        // Opens the soft keyboard with the dialog so the focused field can be typed into at once.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        // Submit on keyboard done
        passwordField.setOnEditorActionListener(this);

        return view;
    }

    @Override
    public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        // Returning true consumes the Done action; other actions return false and keep their
        // default handling.
        if (EditorInfo.IME_ACTION_DONE == actionId) {
            submitAuthentication();
            return true;
        }
        return false;
    }

}
