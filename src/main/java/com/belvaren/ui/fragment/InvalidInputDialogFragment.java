/*
 * Shows a warning dialog with one OK button, whose title and message are passed through the
 * arguments. The static show builds an instance and hands it to DialogUtils.showDialog under TAG.
 */
package com.belvaren.ui.fragment;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.belvaren.util.DialogUtils;
import com.belvaren_marlin.R;

public class InvalidInputDialogFragment extends DialogFragment {

    public static final String TAG = "alert_invalid_input_prompt";

    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";

    public static InvalidInputDialogFragment newInstance(String title, String message) {
        InvalidInputDialogFragment dialogFragment = new InvalidInputDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putString(ARG_TITLE, title);
        arguments.putString(ARG_MESSAGE, message);
        dialogFragment.setArguments(arguments);
        return dialogFragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstance) {
        // Both values come from the arguments, so instances must be made by newInstance or show; a
        // bare constructor leaves getArguments null.
        String title = getArguments().getString(ARG_TITLE);
        String message = getArguments().getString(ARG_MESSAGE);

        return new androidx.appcompat.app.AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.ic_warning_white_24dp)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.alert_text_ok, new InvalidInputClickListener(this))
                .create();
    }

    public static void show(FragmentManager fm, String title, String message) {
        DialogUtils.showDialog(
                fm,
                InvalidInputDialogFragment.newInstance(title, message),
                TAG
        );
    }
}
