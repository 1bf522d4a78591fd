/*
 * Warns that there are too many species, in a dialog that can be closed only through its OK
 * button.
 */
package com.belvaren.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.belvaren_marlin.R;

public class TooManySpeciesDialogFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstance) {
        // Cancelable is turned off on the fragment, which blocks back and outside-touch dismissal
        // of the shown dialog, and on the builder as well.
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.weather_strategy_dialog_title)
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(R.string.toast_warning_curacao_too_many_species)
                .setPositiveButton(android.R.string.ok, new DismissClickListener5(this))
                .create();
    }
}
