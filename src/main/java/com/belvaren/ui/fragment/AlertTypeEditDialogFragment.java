/*
 * Shows a dialog with a single-line text field for editing the alert type whose int id is passed
 * to newInstance. The id travels in the fragment arguments, and the typed text is saved in
 * onSaveInstanceState and put back into the new EditText when the dialog is recreated. The
 * positive button is created with a null listener; DialogShowListener, which is given the id, is
 * attached to run when the dialog shows, and MarginLayoutRunnable is posted to the field.
 */
package com.belvaren.ui.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.belvaren_marlin.R;

public class AlertTypeEditDialogFragment extends DialogFragment {
    private static final String ALERT_TYPE_ID_KEY = "alert_type_id";
    private static final String ALERT_NEW_TYPE_KEY = "alert_new_type";
    EditText alertTextInput;

    public static AlertTypeEditDialogFragment newInstance(int alertId) {
        AlertTypeEditDialogFragment item = new AlertTypeEditDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(ALERT_TYPE_ID_KEY, alertId);
        item.setArguments(arguments);
        return item;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        int alertId = args.getInt(ALERT_TYPE_ID_KEY);

        alertTextInput = new EditText(getActivity());
        alertTextInput.setInputType(InputType.TYPE_CLASS_TEXT);
        alertTextInput.setMaxLines(1);
        alertTextInput.setHint(R.string.alert_text_hint_enter_here);

        // This restores text typed before a recreation, and the containsKey check leaves the field
        // empty on first creation.
        if (savedInstanceState != null && savedInstanceState.containsKey(ALERT_NEW_TYPE_KEY)) {
            alertTextInput.setText(savedInstanceState.getString(ALERT_NEW_TYPE_KEY));
        }
        alertTextInput.post(new MarginLayoutRunnable(this));

        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.alert_prompt_edit_alert_type_title)
                .setMessage(R.string.alert_prompt_edit_alert_type_message)
                .setView(alertTextInput)
                .setPositiveButton(R.string.alert_prompt_confirm, null)
                .setNegativeButton(android.R.string.cancel, new EmptyDialogClickListener(this))
                .create();

        // The confirm button has no handler of its own, so any confirm handling must come from
        // this show listener, which carries alertId.
        alertDialog.setOnShowListener(new DialogShowListener(this, alertId));

        return alertDialog;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // alertTextInput is assigned in onCreateDialog, so this relies on the dialog having been
        // created before state is saved.
        bundle.putString(ALERT_NEW_TYPE_KEY, alertTextInput.getText().toString());
    }
}
