package com.belvaren.alert.password;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.belvaren.alert.AlertPreferences;
import com.belvaren.ui.fragment.PasswordDialogFragment;
import com.belvaren.util.DialogUtils;
import com.belvaren_marlin.R;

/**
 * Asks twice for a new alert password and has the host store it. Shown when the full history is
 * opened while no password exists; the password dialog follows once it is saved.
 */
public class PasswordSetupDialogFragment extends DialogFragment {

    public static final String TAG = "alert_password_setup";

    EditText currentInput;
    EditText passwordInput;
    EditText confirmInput;
    AlertPasswordListener listener;

    public static void show(FragmentManager manager) {
        DialogUtils.showDialog(manager, new PasswordSetupDialogFragment(), TAG);
    }

    /**
     * Only a change of an existing password asks for the current one.
     */
    protected boolean asksCurrentPassword() {
        return false;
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
        View layout = requireActivity().getLayoutInflater().inflate(R.layout.dialog_alert_password_setup, null);
        currentInput = (EditText) layout.findViewById(R.id.alert_current_password);
        passwordInput = (EditText) layout.findViewById(R.id.alert_new_password);
        confirmInput = (EditText) layout.findViewById(R.id.alert_confirm_password);
        currentInput.setVisibility(asksCurrentPassword() ? View.VISIBLE : View.GONE);

        // The positive button gets its listener on show, so a rejected entry keeps the dialog open.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(asksCurrentPassword() ? R.string.alert_text_change_password
                        : R.string.alert_prompt_alert_set_password_title)
                .setView(layout)
                .setPositiveButton(R.string.save, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (savePassword()) {
                            dialog.dismiss();
                            listener.popFragmentByClass(PasswordDialogFragment.class);
                        }
                    }
                });
            }
        });
        return dialog;
    }

    /**
     * Stores the new password when the current one (if asked) matches the stored one, the new one
     * is not empty and both entries agree. Otherwise the field at fault shows an error.
     */
    final boolean savePassword() {
        String password = passwordInput.getText().toString();
        if (asksCurrentPassword() && !currentInput.getText().toString()
                .equals(new AlertPreferences(getActivity()).getPassword())) {
            currentInput.setError(getString(R.string.alert_text_password_incorrect));
            return false;
        }
        if (password.equals("")) {
            passwordInput.setError(getString(R.string.alert_error_field_required));
            return false;
        }
        if (!password.equals(confirmInput.getText().toString())) {
            confirmInput.setError(getString(R.string.alert_text_password_mismatch));
            return false;
        }
        listener.notifyStatus(password);
        listener.showToast(R.string.alert_toast_password_saved);
        return true;
    }
}
