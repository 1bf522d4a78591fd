/*
 * Shows a yes/no prompt that asks whether to abandon creating an alert. When the fragment
 * attaches, the host activity is captured as the screen-switching listener. The yes handler later
 * uses that listener to show the main alert screen, and the no handler changes nothing. Callers
 * open the prompt through show, which passes a new instance and TAG to a shared helper.
 */
package com.belvaren.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.belvaren.util.DialogUtils;
import com.belvaren_marlin.R;

public class AlertCreationCancelDialogFragment extends DialogFragment {

    /**
     * Tag under which show registers the dialog with the fragment manager.
     */
    public static final String TAG = "alert_creation_cancel_prompt";

    public static AlertCreationCancelDialogFragment newInstance() {
        return new AlertCreationCancelDialogFragment();
    }

    /**
     * Assigned in onAttach and read by AlertCancelYesListener, which is why the field is
     * package-visible.
     */
    AlertMainFragment.AlertFragmentListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener interface fails here with a message naming
        // the required interface, rather than with a bare cast error.
        try {
            listener = (AlertMainFragment.AlertFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement AlertMainFragment.AlertFragmentListener");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog dialog =  new AlertDialog.Builder(getActivity())
                .setTitle(R.string.alert_prompt_cancel_alert_creation_title)
                .setMessage(R.string.alert_prompt_cancel_alert_creation_message)
                .setPositiveButton(android.R.string.yes, new AlertCancelYesListener(this))
                .setNegativeButton(android.R.string.no, new AlertCancelNoListener(this))
                .create();
        return dialog;
    }

    public static void show(FragmentManager fragmentManager) {
        DialogUtils.showDialog(fragmentManager,
                AlertCreationCancelDialogFragment.newInstance(), TAG);
    }
}
