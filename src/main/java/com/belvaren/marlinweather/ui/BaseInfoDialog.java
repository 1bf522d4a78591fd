/*
 * Base for information dialogs: a subclass supplies a layout id, and onCreateDialog inflates it,
 * fills its wind speed label and adds one dismiss button. onStart then stretches the dialog window
 * to full width.
 */
package com.belvaren.marlinweather.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.belvaren.marlinweather.CoordinateFormatter;
import com.belvaren_marlin.R;

/**
 * The purpose of this fragment is making easier the information dialogs.
 */
public abstract class BaseInfoDialog extends DialogFragment {

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with no parent; the layout must contain a TextView with id windspeed, otherwise
        // findViewById returns null and setText throws.
        View content = getActivity().getLayoutInflater().inflate(getLayoutResId(), null, false);
        TextView windSpeed = content.findViewById(R.id.windspeed);
        windSpeed.setText(CoordinateFormatter.buildWindSpeedLabel(getContext()));

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(content);

        // add a button
        builder.setPositiveButton(getString(R.string.dismiss), new DismissClickListener(this));


        // create the alert dialog
        return builder.create();
    }

    /**
     * Runs after super.onStart, so the full-width, wrap-height layout is applied to the window of
     * the dialog built in onCreateDialog.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Set width in match parent
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        }
    }

    @LayoutRes
    protected abstract int getLayoutResId();

}
