package com.belvaren.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.DialogFragment;

import com.belvaren_marlin.R;

/**
 * Tells the user that an eform was not sent because it is over the size limit. OK also removes
 * the notification CMService showed for the same form.
 */
public class EformOverSizeDialogFragment extends DialogFragment {

    private static final String ARG_FORM_NAME = "ARG_FORM_NAME";
    private static final String ARG_NOTIFICATION_ID = "ARG_NOTIFICATION_ID";

    public EformOverSizeDialogFragment() {
        // Empty constructor required for DialogFragment
    }

    /**
     * A notification id of -1 means there is no notification to remove.
     */
    public static EformOverSizeDialogFragment newInstance(String formName, int notificationId) {
        EformOverSizeDialogFragment fragment = new EformOverSizeDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_FORM_NAME, formName);
        args.putInt(ARG_NOTIFICATION_ID, notificationId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final int notificationId = getArguments().getInt(ARG_NOTIFICATION_ID, -1);
        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.notification_eform_too_long_title, getArguments().getString(ARG_FORM_NAME)))
                .setMessage(R.string.notification_eform_too_long_message)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (notificationId != -1) {
                            NotificationManagerCompat.from(getActivity()).cancel(notificationId);
                        }
                    }
                })
                .create();
    }
}
