/*
 * Asks the user to confirm a mailbox refresh and offers a don't-show-again checkbox. The host
 * activity must implement RefreshListener, because onCreateDialog casts it and hands it to
 * RefreshDialogClickListener for the Send button, while Cancel just closes the dialog. The
 * checkbox is read whenever the dialog is dismissed, whichever button or back press caused it, and
 * if it is checked the setting that hides this dialog is stored in RssiSettings.
 */
package com.belvaren.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.belvaren.preferences3.RssiSettings;
import com.belvaren_marlin.R;

public class RefreshMailboxDialogFragment extends DialogFragment {
    public static final String REFRESH_MAILBOX_TAG = "REFRESH_MAILBOX_TAG";

    private CheckBox dontShowAgainCheckBox;

    public interface RefreshListener {
        void onRefreshConfirmed();
    }

    public static RefreshMailboxDialogFragment newInstance() {
        return new RefreshMailboxDialogFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // If the host activity does not implement RefreshListener, this cast throws
        // ClassCastException.
        RefreshListener listener = (RefreshListener) getActivity();

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with a null parent because setView attaches the view to the dialog.
        View dialogView = inflater.inflate(R.layout.dialog_no_zone_displayed, null);

        dontShowAgainCheckBox = (CheckBox) dialogView.findViewById(R.id.checkbox_dont_show_again);

        alertDialogBuilder.setTitle(R.string.refresh_email_dialog_title);
        alertDialogBuilder.setMessage(R.string.refresh_email_dialog_message);
        alertDialogBuilder.setView(dialogView);
        alertDialogBuilder.setPositiveButton(R.string.send, new RefreshDialogClickListener(this, listener));
        alertDialogBuilder.setNegativeButton(R.string.cancel, null);

        return alertDialogBuilder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Runs on every dismissal, so ticking the box and then pressing Cancel also stores the
        // hide setting.
        if (dontShowAgainCheckBox.isChecked()) {
            final RssiSettings rssiSettings = new RssiSettings(getActivity());
            rssiSettings.setHideRefreshMailDialog(true);
        }
    }
}
