package com.belvaren.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.belvaren_marlin.R;

/**
 * Shown instead of the new request screen while 4 weather requests of the last 24 hours are still
 * waiting for their report.
 */
public class TooManyRequestsDialogFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.weather_tooManyRequests_title)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(R.string.weather_tooManyRequests_message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
