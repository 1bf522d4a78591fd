/*
 * Builds a titled alert dialog that tells how many characters an email is over its limit. The
 * count travels in the fragment arguments, so it survives re-creation.
 */
package com.belvaren.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.belvaren_marlin.R;

public class CharLimitDialogFragment extends DialogFragment {
    private static final String ARG_CHAR_LIMIT = "nb_char_over_limit";

    public static CharLimitDialogFragment newInstance(int nbCharMaxReached) {
        CharLimitDialogFragment fragment = new CharLimitDialogFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_CHAR_LIMIT, nbCharMaxReached);
        fragment.setArguments(args);

        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstance) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.email_too_long_dialog_title);

        // The count defaults to 1 when there are no arguments at all; if arguments exist but lack
        // the key, getInt gives 0.
        int charOverLimit = 1;
        if (getArguments() != null) {
            charOverLimit = getArguments().getInt(ARG_CHAR_LIMIT);
        }

        // The count both picks the plural form and fills the message: for example, 3 selects the
        // form for 3 and shows 3.
        builder.setMessage(getResources().getQuantityString(R.plurals.email_too_long_dialog_message, charOverLimit, charOverLimit));

        // A null listener still closes the dialog, since alert dialog buttons dismiss it by
        // default.
        builder.setPositiveButton(R.string.ok_cammelcase, null);
        return builder.create();
    }
}
