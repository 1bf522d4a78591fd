/*
 * Builds a dialog with a single-line text field for naming a new alert type and keeps the typed
 * text across recreation through the saved state. Button handling is split between two helpers.
 * The cancel handler is passed straight to the builder. A show listener installs the confirm
 * handler once the dialog is up, because the confirm handler must decide for itself whether the
 * dialog closes.
 */
package com.belvaren.ui.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.belvaren.util.DialogUtils;
import com.belvaren_marlin.R;

/**
 * A class to display the "Add Alert Type" dialog.
 */
public class AddAlertTypeDialogFragment extends DialogFragment {
    public static final String TAG = "alert_add_type_prompt";
    private static final String KEY_NEW_TYPE = "alert_new_type";

    /**
     * Assigned in onCreateDialog, then read by onSaveInstanceState and, through the show listener,
     * by AddAlertTypeConfirmListener.
     */
    EditText input;

    public static AddAlertTypeDialogFragment newInstance() {
        return new AddAlertTypeDialogFragment();
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        input = new EditText(getActivity());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setMaxLines(1);
        input.setHint(R.string.alert_text_hint_enter_here);

        // Restores the text that onSaveInstanceState stored under KEY_NEW_TYPE, for example after
        // a rotation.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_NEW_TYPE))
            input.setText(savedInstanceState.getString(KEY_NEW_TYPE));

        input.post(new MarginAdjustRunnable(this));

        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.alert_prompt_add_alert_type_title)
                .setMessage(R.string.alert_prompt_add_alert_type_message)
                .setView(input)
                .setPositiveButton(R.string.alert_prompt_confirm, null) // Listener will be set by the ShowListener.
                .setNegativeButton(R.string.cancel, new AddAlertTypeCancelListener(this))
                .create();

        // The positive button is created without a listener; the show listener later replaces its
        // click handler, so a blank entry does not close the dialog.
        alertDialog.setOnShowListener(new AddAlertTypeShowListener(this));

        return alertDialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
        outstate.putString(KEY_NEW_TYPE, input.getText().toString());
    }

    public static void show(FragmentManager manager) {
        DialogUtils.showDialog(manager, newInstance(), TAG);
    }
}
