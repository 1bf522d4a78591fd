/*
 * Yes/no dialog whose message depends on the strategy type it is built with. A strategy type of 0
 * selects the satellite message, and any other value selects the internet one. The text is
 * resolved in the constructor that takes a context, and both buttons report to one click listener.
 */
package com.belvaren.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.belvaren_marlin.R;

/**
 * Yes/no prompt telling the user that the chosen sending strategy (satellite or internet) is not
 * available.
 */
public class ConfirmStrategyDialogFragment extends DialogFragment {

    public static final String TAG = "Kd";
    private Context context = null;
    private String message = null;
    private String positiveText = null;
    private String negativeText = null;
    private int strategyType;

    /**
     * Receives both the yes and no clicks; the callback's which argument tells them apart.
     */
    private DialogInterface.OnClickListener listener = null;

    public ConfirmStrategyDialogFragment() {
        // Empty constructor required for DialogFragment

    }

    @Override
    @NonNull
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Fields left null give a dialog without those buttons or that message.
        builder.setMessage(message)
                .setPositiveButton(positiveText, listener)
                .setNegativeButton(negativeText, listener)
                .setCancelable(false);
        return builder.create();
    }


    /**
     * Reads all three strings right away from the given context.
     */
    public ConfirmStrategyDialogFragment(Context context, final DialogInterface.OnClickListener onclick, int typeRequest) {

        this.context = context;
        negativeText = this.context.getResources().getString(R.string.no);
        positiveText = this.context.getResources().getString(R.string.yes);
        strategyType = typeRequest;

        // 0 is the satellite strategy
        if (this.strategyType == 0) {
            message = this.context.getResources().getString(R.string.weather_satellite_strategy_not_available);
        } else {
            message = this.context.getResources().getString(R.string.weather_internet_strategy_not_available);
        }
        listener = onclick;

    }
}
