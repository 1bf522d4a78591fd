/*
 * Shows a dialog that cannot be cancelled, whose title is formatted with a version number passed
 * to newInstance. The number travels through the fragment arguments and is read back when the
 * dialog is built. The negative button is wired directly. The positive button gets no listener at
 * build time; CompatibilityDialogShowListener attaches its handler once the dialog is shown.
 */
package com.belvaren.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.belvaren_marlin.R;

public class CantConnectIridiumDialogFragment extends DialogFragment {

    private static final String KEY_VERSION_NUMBER = "KEY_VERSION_NUMBER";



    /**
     * Stores the version in the arguments bundle rather than a field, so it is still available
     * when the fragment is recreated from saved state.
     */
    public static CantConnectIridiumDialogFragment newInstance(int versionNumber){
        CantConnectIridiumDialogFragment fragment = new CantConnectIridiumDialogFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_VERSION_NUMBER, versionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int versionInformation = getArguments().getInt(KEY_VERSION_NUMBER);
        // Both the fragment and the builder are made non-cancellable, so back presses and outside
        // touches cannot close the dialog.
        setCancelable(false);
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(String.format(getString(R.string.cant_connect_to_iridium_service_dialog_compatibility_title), versionInformation))
                .setCancelable(false)
                .setMessage(getString(R.string.cant_connect_to_iridium_service_compatibility_dialog_message))
                .setPositiveButton(getString(R.string.cant_connect_to_iridium_service_dialog_button_download_last_version_service),
                        null)
                .setNegativeButton(getString(R.string.cant_connect_to_iridium_service_dialog_button_open_app),
                        new OpenAppSettingsListener2(this))
                .create();
        // Button views only exist after the dialog is shown, so the positive handler is attached
        // from the show listener instead of the builder.
        alertDialog.setOnShowListener(new CompatibilityDialogShowListener(this));

        return alertDialog;
    }
}
