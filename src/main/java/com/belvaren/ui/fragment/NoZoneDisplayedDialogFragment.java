/*
 * Shows an informational dialog that cannot be cancelled. Its custom view holds a don't-show-again
 * checkbox, alongside a positive button that leads to zone selection and a neutral OK button. When
 * either button closes the dialog, onDismiss reads the checkbox to decide whether to store the
 * hidden flag in the map preferences.
 */
package com.belvaren.ui.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.belvaren.console.DefaultMapPreferences;
import com.belvaren_marlin.R;

public class NoZoneDisplayedDialogFragment extends DialogFragment {

    private CheckBox dontShowAgainBox;

    public static NoZoneDisplayedDialogFragment newInstance() {
        return new NoZoneDisplayedDialogFragment();
    }

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null parent is acceptable here because the AlertDialog attaches the view itself; the
        // annotation above suppresses the matching lint warning.
        View root = getActivity().getLayoutInflater().inflate(R.layout.dialog_no_zone_displayed, null);
        // Kept in a field because onDismiss reads it after the dialog has been built.
        dontShowAgainBox = (CheckBox) root.findViewById(R.id.checkbox_dont_show_again);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        setCancelable(false);
        builder.setTitle(R.string.no_zone_displayed_dialog_title);
        builder.setView(root);
        builder.setIcon(R.drawable.ic_info_white_36dp);
        builder.setMessage(R.string.no_zone_displayed_details_dialog);

        builder.setPositiveButton(R.string.no_zone_displayed_positive_button_dialog, new NoZoneDialogPositiveListener(this));
        builder.setNeutralButton(R.string.ok, null);
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Only a checked box writes the flag. An unchecked box leaves any previously saved value
        // untouched.
        if (dontShowAgainBox.isChecked()) {
            DefaultMapPreferences pref = new DefaultMapPreferences(getActivity());
            pref.setNoZoneDialogHidden(true);
        }
    }
}
