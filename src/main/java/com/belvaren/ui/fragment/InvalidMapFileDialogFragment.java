/*
 * Non-cancelable alert telling the user a map file is invalid, with a title, a message and an OK
 * button whose null listener leaves the default behaviour of dismissing the dialog.
 */
package com.belvaren.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.belvaren_marlin.R;

public class InvalidMapFileDialogFragment extends DialogFragment {

    private CheckBox dontShowAgainCheckBox;

    public static InvalidMapFileDialogFragment newInstance() {
        return new InvalidMapFileDialogFragment();
    }

    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_no_zone_displayed,
                null);

        dontShowAgainCheckBox = dialogView.findViewById(R.id.checkbox_dont_show_again);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Set on the fragment rather than the builder because DialogFragment applies its own
        // cancelable flag to the dialog it shows; back presses and outside taps then do nothing.
        setCancelable(false);
        builder.setTitle(R.string.invalid_map_file_dialog_title);
        builder.setMessage(R.string.invalid_map_file_dialog_message);
        builder.setPositiveButton(R.string.ok_cammelcase, null);

        return builder.create();
    }
}
