/*
 * Handles the confirm button of the pin dialog. It reads the title and description fields from the
 * dialog view and writes them into the owning EditPinDialogFragment. It then passes them, with the
 * owner's location, id, adapter position and icon key, to onPinSaved.
 */
package com.belvaren.ui.fragment;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.belvaren_marlin.R;

/**
 *  Handles the click on the confirm button in EditPinDialog
 */
class PinDialogConfirmListener implements DialogInterface.OnClickListener {

    final EditPinDialogFragment owner;
    final View view;
    final EditPinDialogFragment.OnPinEditListener listener;

    PinDialogConfirmListener(
            EditPinDialogFragment owner,
            View view,
            EditPinDialogFragment.OnPinEditListener listener) {

        this.owner = owner;
        this.view = view;
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Save an existing or new pin
        EditText title = view.findViewById(R.id.pinDialog_editTextTitle);
        EditText description = view.findViewById(R.id.pinDialog_editTextDescription);

        // The owner's fields are written first, so onPinSaved receives exactly the values the
        // fragment now holds.
        owner.pinTitle = title.getText().toString();
        owner.pinDescription = description.getText().toString();

        listener.onPinSaved(owner.pinLocation,
                owner.pinTitle,
                owner.pinDescription,
                owner.pinId,
                owner.positionInAdapter,
                owner.pinIconKey);
    }
}
