/*
 * Shows a non-cancelable disclaimer dialog with a "don't show again" checkbox, and stores that
 * choice in ArgosPrefs when the dialog goes away. The OK button is handed to
 * ArgosDialogClickListener, and Cancel only closes the dialog. onCreateDialog must run before
 * onDismiss, because it finds the checkbox that onDismiss reads.
 */
package com.belvaren.argos.search;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.belvaren.map.argos.util.ArgosPrefs;
import com.belvaren_marlin.R;

/**
 * Display disclaimer dialog
 */

public class DisclaimerDialogFragment extends DialogFragment {

  public static final String DISCLAIMER_TAG = "ARGOS_DISCLAIMER_DIALOG_TAG";

  DisclaimerListener listener;

  private CheckBox dontShowAgainBox;

  public interface DisclaimerListener {
    void onArgosDisclaimerAccepted();
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The host must implement DisclaimerListener, or this cast throws ClassCastException when the
    // fragment attaches.
    listener = (DisclaimerListener)context;
  }

  public static DisclaimerDialogFragment newInstance() {
    return new DisclaimerDialogFragment();
  }

  @Override
  @NonNull
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

    // Get the layout inflater and inflate
    LayoutInflater inflater = getActivity().getLayoutInflater();
    View dialogLayout = inflater.inflate(R.layout.dialog_no_zone_displayed, null);
    dontShowAgainBox = dialogLayout.findViewById(R.id.checkbox_dont_show_again);

    builder.setTitle(R.string.clsa_disclaimer);
    builder.setMessage(R.string.argos_disclaimer_satellite);
    builder.setView(dialogLayout);

    // Set on the fragment, so back presses and outside taps don't close the dialog; only a button
    // does.
    setCancelable(false);
    builder.setPositiveButton(android.R.string.ok, new ArgosDialogClickListener(this))
        .setNegativeButton(android.R.string.cancel, null);

    return builder.create();
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    // Runs after either button, so the checkbox choice is saved whether the user pressed OK or
    // Cancel.
    if (dontShowAgainBox.isChecked()) {
      ArgosPrefs.setDisclaimerHidden(getActivity());
    }
  }
}
