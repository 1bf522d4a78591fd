/*
 * Dialog that reports that the Iridium service cannot be reached. Its only button hands control to
 * IridiumOpenAppListener, built with this fragment. Nothing else lets the user act, though
 * AlertDialog's default cancelling is left on.
 */
package com.belvaren.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.belvaren_marlin.R;

/**
 * Dialog shown when the Iridium service can't be reached, offering to open the service app.
 */
public class IridiumServiceErrorDialogFragment extends DialogFragment {

    public IridiumServiceErrorDialogFragment() {
        // Empty constructor required for DialogFragment
    }

    /**
     * Factory with no arguments; the title and message come from resources.
     */
    public static IridiumServiceErrorDialogFragment newInstance() {
        return new IridiumServiceErrorDialogFragment();
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.cant_connect_to_iridium_service_dialog_title);
        builder.setMessage(R.string.cant_connect_to_iridium_service_dialog_message);
        // The listener receives this fragment and acts for it when the button is tapped.
        builder.setPositiveButton(R.string.cant_connect_to_iridium_service_dialog_button_open_app,
                new IridiumOpenAppListener(this));
        return builder.create();

    }

}
