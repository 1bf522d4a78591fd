/*
 * Shows a password dialog that unlocks the admin console when the entered text matches a day code
 * that KioskUtils derives from the tablet date. Callers create it through newInstance, which
 * stores the date and title as arguments. onCreate reads them back into fields, and onCreateView
 * builds the views and shows the title. Both the done button and the keyboard's done action go
 * through submit, which validates the input. On a match, submit notifies the target fragment's
 * listener and then dismisses the dialog.
 */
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

import com.belvaren.ui.widget.StyleableButton;
import com.belvaren.ui.widget.StyleableEditText;
import com.belvaren.ui.widget.StyleableTextView;
import com.belvaren.util.KioskUtils;
import com.belvaren_marlin.R;

public class AdminConsoleAuthDialogFragment extends DialogFragment implements View.OnClickListener, TextView.OnEditorActionListener {
    public static final String DIALOG_TAG = "KIOSK_DIALOG";
    private static final String ARG_TABLET_DATE = "tabletDate";
    private static final String ARG_DIALOG_TITLE = "dialogTitle";

    private StyleableEditText passwordField;
    private AuthenticationListener listener;

    /**
     * Both fields default to empty strings so validation and the title still work when no
     * arguments were supplied.
     */
    private String tabletDate = "";
    private String dialogTitle = "";

    public interface AuthenticationListener {
        void onAuthenticated();
    }

    /**
     * Factory method to setup a new instance of this dialog
     */
    public static AdminConsoleAuthDialogFragment newInstance(String tabletDate, String dialogTitle) {
        AdminConsoleAuthDialogFragment fragment = new AdminConsoleAuthDialogFragment();
        Bundle bundle = new Bundle();

        bundle.putString(ARG_TABLET_DATE, tabletDate);
        bundle.putString(ARG_DIALOG_TITLE, dialogTitle);

        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The listener is called before dismiss, so the target fragment reacts while this dialog is
     * still attached; failed validation leaves the dialog open.
     */
    private void submit() {
        // Work out the password and validate
        if(validate()) {
            if(listener != null) {
                listener.onAuthenticated();
            }

            // And close this fragment
            dismiss();
        }
    }

    private boolean validate() {
        getActivity().getResources().getBoolean(R.bool.isDevelopment);

        // An empty field gets an inline error and focus, and the day code is not computed.
        if (passwordField.getText().toString().length() == 0) {
            passwordField.setError(getActivity().getString(R.string.error_validation_fieldCannotBeEmpty));
            passwordField.requestFocus();
            return false;
        } else {
            // Test password
            if (passwordField.getText().toString().equals(KioskUtils.generateDayCode(getActivity(), tabletDate))) {
                // The match is an exact string comparison against a day code computed from
                // tabletDate on every attempt, so any difference in case or whitespace is
                // rejected.
                return true;
            } else {
                Toast.makeText(getActivity(), R.string.toast_authentication_dialog_incorrect_password, Toast.LENGTH_SHORT).show();
                passwordField.requestFocus();
                return false;
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Tie to calling fragment
        try {
            // A missing target fragment casts to null without an exception, leaving listener null;
            // submit then dismisses without notifying anyone.
            listener = (AuthenticationListener) getTargetFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException(getTargetFragment().toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference stops a detached dialog from calling back into its former target.
        listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A missing key falls back to an empty string rather than null, so the title
            // concatenation below never yields "null".
            tabletDate = getArguments().getString(ARG_TABLET_DATE, "");
            // For a title "Unlock" and a date "X", the dialog title becomes "Unlock X".
            dialogTitle = getArguments().getString(ARG_DIALOG_TITLE, "");
            // Add the tablet date to the dialog title
            dialogTitle += " " + tabletDate;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_adminconsole_authentication, container);
        passwordField = (StyleableEditText) v.findViewById(R.id.edttxt_adminConsoleAuthentication_password);

        // Set labels
        ((StyleableTextView) v.findViewById(R.id.txt_adminConsoleAuthentication_label)).setText(R.string.text_kiosk_mode_authentication_dialog_label);

        // Setup button
        ((StyleableButton) v.findViewById(R.id.btn_adminConsoleAuthentication_done)).setOnClickListener(this);

        // Set dialog title
        getDialog().setTitle(dialogTitle);

        // Show the keyboard and force onto screen
        passwordField.requestFocus();
        // Setting the input mode makes the soft keyboard appear as soon as the dialog window gains
        // focus, so the focused password field is ready for typing.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        // Handle keyboard submit
        passwordField.setOnEditorActionListener(this);

        return v;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_adminConsoleAuthentication_done) {
            submit();
        }
    }

    @Override
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        // Trap the done key on the keyboard
        if (EditorInfo.IME_ACTION_DONE == i) {
            submit();
            // Returning true consumes the done action; any other action returns false so the
            // editor's default handling still runs.
            return true;
        }
        return false;
    }
}
