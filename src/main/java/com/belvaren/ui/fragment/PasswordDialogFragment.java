/*
 * Asks for the alert password and opens the silent alert history when it matches the stored one.
 * onCreateDialog builds the AlertDialog. setupDialog then inflates the entry layout, restores the
 * show or hide state and binds the listeners. Once the dialog is shown, a show listener gives the
 * positive button a handler that checks the password before dismissing, so a wrong entry keeps the
 * dialog open. The visibility flag survives recreation through the saved state, and the neutral
 * button defers to the AlertPasswordListener host.
 */
package com.belvaren.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.belvaren.alert.AlertPreferences;
import com.belvaren.alert.password.AlertPasswordListener;
import com.belvaren.util.DialogUtils;
import com.belvaren_marlin.R;

/**
 * This dialog asks for the alert password before opening the silent alert history.
 */
public class PasswordDialogFragment extends DialogFragment {

    /**
     * Tag that show passes with the dialog to DialogUtils.showDialog.
     */
    public static final String TAG = "za";

    public static final String KEY_PASSWORD_VISIBILITY = "key_password_visibility";

    EditText passwordInput;
    private ImageView visibilityToggle;
    AlertPasswordListener listener;
    /**
     * Records whether the password is shown in plain text; showPassword and hidePassword keep it
     * in step, and onSaveInstanceState saves it.
     */
    boolean passwordVisible;

    public static void show(FragmentManager manager) {
        DialogUtils.showDialog(manager, newInstance(), TAG);
    }

    public static PasswordDialogFragment newInstance() {
        return new PasswordDialogFragment();
    }

    /**
     * Puts the cursor after the last character when the field has focus, so switching the input
     * type leaves editing at the end.
     */
    private void moveCursorToEnd() {
        if (passwordInput.isFocused()) {
            passwordInput.setSelection(passwordInput.length());
        }
    }

    /**
     * Compares the untrimmed text with AlertPreferences.getPassword, so a trailing space counts as
     * incorrect. An empty field gets the required error and a mismatch gets the incorrect error,
     * and either way the field is cleared.
     */
    final boolean validatePassword() {

        AlertPreferences aPrefs = new AlertPreferences(getActivity());
        String storedPassword = aPrefs.getPassword();

        boolean isValid = true;

        if (passwordInput.getText().toString().equals("")) {
            isValid = false;
            showFieldError(passwordInput, R.string.alert_error_field_required);
        } else if (!passwordInput.getText().toString().equals(storedPassword)) {

            isValid = false;
            showFieldError(passwordInput, R.string.alert_text_password_incorrect);
        }

        return isValid;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (AlertPasswordListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement AlertPasswordListener");
        }
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The positive button starts with no listener until PasswordDialogShowListener replaces
        // it; the null negative listener leaves Cancel to just close the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.alert_prompt_alert_enter_password_title)
                .setPositiveButton(R.string.alert_text_enter, null)
                .setNegativeButton(R.string.cancel, null)
                .setNeutralButton(R.string.alert_text_change_password, new ChangePasswordClickListener(this));

        AlertDialog dialog = builder.create();
        setupDialog(dialog, savedInstanceState);

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putBoolean(KEY_PASSWORD_VISIBILITY, passwordVisible);
    }

    final void showPassword(View v) {
        v.setBackground(androidx.core.content.ContextCompat.getDrawable(getActivity(), R.drawable.btn_check_on_holo_dark));
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        passwordVisible = true;
        moveCursorToEnd();
    }

    /**
     * The views must be found before restoreVisibility runs, because showPassword and hidePassword
     * use both the toggle and the input.
     */
    private void setupDialog(AlertDialog dialog, final Bundle savedInstanceState) {
        View layout = dialog.getLayoutInflater().inflate(R.layout.dialog_alert_password_entry, null);
        dialog.setView(layout);
        passwordInput = (EditText) layout.findViewById(R.id.alert_enter_password);
        visibilityToggle = (ImageView) layout.findViewById(R.id.alert_show_password);

        restoreVisibility(savedInstanceState);
        bindListeners(dialog);
    }

    private void restoreVisibility(final Bundle savedInstanceState) {
        // On first creation there is no saved state, so the flag keeps its default false and the
        // password starts hidden.
        if (savedInstanceState != null) {
            passwordVisible = savedInstanceState.getBoolean(KEY_PASSWORD_VISIBILITY, false);
        }

        if (passwordVisible) {
            showPassword(visibilityToggle);
        } else {
            hidePassword(visibilityToggle);
        }
    }

    private void bindListeners(AlertDialog dialog) {
        dialog.setOnShowListener(new PasswordDialogShowListener(this));

        visibilityToggle.setOnClickListener(new PasswordVisibilityClickListener(this));
    }

    private void showFieldError(@NonNull EditText field, int errorMessage) {
        field.setError(getString(errorMessage));
        // A rejected entry is erased so the user types it again.
        if (!field.getText().toString().equals("")) {
            field.setText("");
        }
    }

    void hidePassword(View v) {
        v.setBackground(androidx.core.content.ContextCompat.getDrawable(getActivity(), R.drawable.btn_check_off_holo_dark));
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordVisible = false;
        moveCursorToEnd();
    }
}
