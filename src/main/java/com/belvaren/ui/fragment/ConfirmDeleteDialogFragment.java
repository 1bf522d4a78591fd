/*
 * Shows a non-cancelable AlertDialog whose message, title, icon and buttons come from the
 * constructor used. onCreateDialog adds each part only when its field was set, with -1 marking an
 * unset resource id and null an unset string. One listener serves both buttons and gets the
 * pressed button in its which argument. Showing goes through showDialog, which adds the fragment
 * to the given transaction and commits it.
 */
package com.belvaren.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.belvaren.permission.dialog.CustomDialogFragment;
import com.belvaren_marlin.R;

public class ConfirmDeleteDialogFragment extends DialogFragment {

    public static final String TAG = "eb";

    private int negativeButtonText = -1, iconRes = -1;
    private String message, positiveButtonText;
    private String title;

    private DialogInterface.OnClickListener listener;


    /**
     * Builds a CustomDialogFragment, not this class: message and positive label from the given
     * resources, the cancel string as the negative label, and not cancelable.
     */
    public static CustomDialogFragment createDialog(@StringRes int message, @StringRes int positiveButtonText) {
        return new CustomDialogFragment.Builder()
                .setMessageResId(message)
                .setPositiveButtonResId(positiveButtonText)
                .setNegativeButtonResId(R.string.cancel)
                .setCancelable(false)
                .build();
    }

    /**
     * Leaves every field unset, so onCreateDialog adds no message, title, icon or buttons.
     */
    public ConfirmDeleteDialogFragment() {}

    /**
     * Uses the cancel string for the negative button and sets no title or icon.
     */
    public ConfirmDeleteDialogFragment(String message, String positiveButtonText, DialogInterface.OnClickListener listener) {
        this.negativeButtonText = R.string.cancel;
        this.message = message;
        this.positiveButtonText = positiveButtonText;
        this.listener = listener;
    }

    public ConfirmDeleteDialogFragment(String message, String positiveButtonText, DialogInterface.OnClickListener listener,
                                       String title, int iconRes) {
        this(message, positiveButtonText, listener);
        this.title = title;
        this.iconRes = iconRes;
    }

    public ConfirmDeleteDialogFragment(String message, String positiveButtonText, int negativeButtonText,
                                       DialogInterface.OnClickListener listener) {
        this.negativeButtonText = negativeButtonText;
        this.message = message;
        this.positiveButtonText = positiveButtonText;
        this.listener = listener;
    }

    /**
     * show always commits allowing state loss.
     */
    @Override
    public int show(FragmentTransaction transaction, String tag) {
        return showDialog(transaction, tag, true);
    }

    /**
     * Returns the commit's result, which is the back stack entry id if the transaction was added
     * to the back stack and a negative number otherwise.
     */
    public int showDialog(FragmentTransaction transaction, String tag, boolean allowState) {
        transaction.add(this, tag);
        return (allowState ? transaction.commitAllowingStateLoss() : transaction.commit());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        if (message != null)
            alertDialog.setMessage(message);
        if (negativeButtonText != -1)
            alertDialog.setNegativeButton(negativeButtonText, listener);
        if (positiveButtonText != null)
            alertDialog.setPositiveButton(positiveButtonText, listener);
        if (title != null)
            alertDialog.setTitle(title);
        if (iconRes != -1)
            alertDialog.setIcon(iconRes);
        alertDialog.setCancelable(false);
        return alertDialog.create();
    }
}
