/*
 * Prompt shown when no VMS unit is connected. The positive button opens communication settings
 * through OpenCommunicationSettingsListener. The neutral dismiss button has no listener, so it
 * only closes the dialog.
 */
package com.belvaren.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.belvaren_marlin.R;

/**
 * Prompt shown when no VMS unit is connected, offering to open the communication settings.
 */
public class VmsNotConnectedDialogFragment extends DialogFragment {

    public VmsNotConnectedDialogFragment() {
        // Empty constructor required for DialogFragment
    }

    /**
     * Factory with no arguments, matching the empty constructor that DialogFragment needs.
     */
    public static VmsNotConnectedDialogFragment newInstance() {
        return new VmsNotConnectedDialogFragment();
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.vms_unit_not_connected_dialog_title);
        builder.setMessage(R.string.vms_unit_not_connected_dialog_message);
        // The listener keeps this fragment so it can reach the activity when tapped.
        builder.setPositiveButton(R.string.vms_unit_not_connected_dialog_positive,
                new OpenCommunicationSettingsListener(this));
        builder.setNeutralButton(R.string.dismiss, null);
        return builder.create();
    }

}
