package com.belvaren.tiles.ui;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.belvaren_marlin.R;

/**
 * Class used to tell the user that the tile database is not setup properly
 */
public class InvalidTilesDialogFragment extends DialogFragment {

  /**
   * Tag string for adding or finding this fragment in a FragmentManager.
   */
  public static final String TAG = "INVALID_TILES_DIALOG";
  // factory method
  public static InvalidTilesDialogFragment newInstance() {
    return new InvalidTilesDialogFragment();
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Use the Builder class for convenient dialog construction
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setMessage(R.string.error_invalid_tiles_file)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle(R.string.error_title)
        .setPositiveButton(getActivity().getString(R.string.ok), new DismissClickListener(this));

    // Back press and outside touches cannot close the dialog, so only the DismissClickListener
    // button closes it.
    setCancelable(false);

    // Create the AlertDialog object and return it
    return builder.create();
  }

}
