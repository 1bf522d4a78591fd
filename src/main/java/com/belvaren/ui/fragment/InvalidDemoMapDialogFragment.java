/*
 * Shows a cancelable alert dialog saying that a demo map file is invalid, with the file name in
 * the message. newInstance stores the file name as an argument, and onCreateDialog reads it back,
 * so the dialog must be created through newInstance. The positive and negative buttons get click
 * listeners built with this fragment. The neutral cancel button has no listener, so it only closes
 * the dialog.
 */
package com.belvaren.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.belvaren_marlin.R;

public class InvalidDemoMapDialogFragment extends DialogFragment {

    public static final String TAG = "INVALID_DEMO_MAP_TAG";
    private static final String KEY_MAP_FILENAME = "ARGUMENT_MAP_FILENAME";

    public InvalidDemoMapDialogFragment() {}

    public static InvalidDemoMapDialogFragment newInstance(@androidx.annotation.NonNull String mapFilename) {
        Bundle args = new Bundle();
        args.putString(KEY_MAP_FILENAME, mapFilename);
        InvalidDemoMapDialogFragment fragment = new InvalidDemoMapDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    InvalidDemoMapDialogListener listener;

    public interface InvalidDemoMapDialogListener {
        void onPositiveAction();

        void onNegativeAction();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that does not implement the listener interface is accepted silently and leaves
        // listener null.
        try {
            this.listener = (InvalidDemoMapDialogListener) context;

        } catch (ClassCastException ignore) {

        }
    }

    @Override
    public @androidx.annotation.NonNull Dialog onCreateDialog(Bundle savedInstanceState) {

        String mapFilename = getArguments().getString(KEY_MAP_FILENAME);

        Dialog dialog;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Cancelability is set on the fragment, which governs the dialog it shows.
        setCancelable(true);
        builder
                .setTitle(R.string.invalid_map_file_dialog_title)
                .setMessage(getString(R.string.invalid_demo_map_file_dialog_message, mapFilename))
                .setPositiveButton(R.string.invalid_demo_map_file_positive_button, new DismissClickListener(this))
                .setNegativeButton(R.string.invalid_demo_map_file_neutral_button, new DialogConfirmListener(this))
                .setNeutralButton(R.string.cancel, null);

        dialog = builder.create();

        return dialog;
    }
}
