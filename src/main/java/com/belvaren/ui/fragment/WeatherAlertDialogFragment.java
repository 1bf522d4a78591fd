/*
 * Shows a two-button prompt. The positive button opens MarlinWeatherActivity on a chosen tab, and
 * the negative button only closes the prompt. Either button also finishes the calling activity if
 * setFinishActivityOnDismiss(true) was called before the click.
 */
package com.belvaren.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.belvaren.marlinweather.MarlinWeatherActivity;
import com.belvaren_marlin.R;

/**
 * This dialog navigates the user to the weather tab on accept, otherwise it dismisses the dialog
 * and, if requested, finishes the calling activity.
 */
public class WeatherAlertDialogFragment extends DialogFragment implements DialogInterface.OnClickListener{

    public static final String TAG = "wd";
    /**
     * Defaults to false, so unless the setter is called only the dialog closes.
     */
    private boolean finishActivityOnDismiss = false;

    public static WeatherAlertDialogFragment newInstance() {
        return new WeatherAlertDialogFragment();
    }

    public void setFinishActivityOnDismiss(boolean finishActivityOnDismiss) {
        this.finishActivityOnDismiss = finishActivityOnDismiss;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            dismiss();
            if(finishActivityOnDismiss) {
                getActivity().finish();
            }
        } else if(which == DialogInterface.BUTTON_POSITIVE) {
            Intent loadWeatherTabIntent = new Intent(getActivity(), MarlinWeatherActivity.class);
            // Requests tab 3 through EXTRA_TAB_TO_SELECT; with FLAG_ACTIVITY_SINGLE_TOP, an
            // instance already on top of the task receives the intent in onNewIntent instead of a
            // new one being created.
            loadWeatherTabIntent.putExtra("EXTRA_TAB_TO_SELECT", 3);
            loadWeatherTabIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            dismiss();
            getActivity().startActivity(loadWeatherTabIntent);
            if(finishActivityOnDismiss) {
                getActivity().finish();
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        // This fragment listens to both buttons, so onClick tells them apart by the which
        // argument.
        builder.setPositiveButton(R.string.weather_alert_dialog_positive, this);
        builder.setNegativeButton(R.string.weather_alert_dialog_negative, this);
        builder.setMessage(R.string.weather_alert_dialog);
        return builder.create();
    }
}
