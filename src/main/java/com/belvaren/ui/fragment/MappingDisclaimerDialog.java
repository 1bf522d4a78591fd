/*
 * Non-cancelable disclaimer dialog with a "don't show again" checkbox. On dismissal it stores a
 * checked box in DefaultMapPreferences and then notifies the hosting activity through
 * DisclaimerListener, which the host must implement.
 */
package com.belvaren.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.belvaren.console.DefaultMapPreferences;
import com.belvaren_marlin.R;

public class MappingDisclaimerDialog extends DialogFragment {

    public static final String MAPPING_DISCLAIMER_DIALOG_TAG = "mapping_disclaimer_dialog";

    public interface DisclaimerListener {

        void onDisclaimerAccepted();
    }

    private DisclaimerListener listener;
    private CheckBox dontShowAgainBox;

    public static MappingDisclaimerDialog newInstance() {
        MappingDisclaimerDialog d = new MappingDisclaimerDialog();

        return d;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that does not implement DisclaimerListener fails here with ClassCastException.
        listener = (DisclaimerListener) context;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_no_zone_displayed, null);
        dontShowAgainBox = v.findViewById(R.id.checkbox_dont_show_again);

        builder.setTitle(R.string.clsa_disclaimer);
        builder.setMessage(R.string.user_agreement);
        builder.setView(v);
        // setCancelable(false) stops back presses and outside touches from dismissing, so the
        // accept button, whose null listener simply dismisses, is the way out and leads to
        // onDismiss.
        setCancelable(false);
        builder.setPositiveButton(R.string.agreement_dialog_accept, null);
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // dontShowAgainBox is only assigned in onCreateDialog, so this runs on a created dialog;
        // acceptance is reported even when the box is unchecked.
        if (dontShowAgainBox.isChecked()) {
            DefaultMapPreferences prefs = new DefaultMapPreferences(getActivity());

            prefs.setDisclaimerHidden(true);
        }
        listener.onDisclaimerAccepted();
    }
}
