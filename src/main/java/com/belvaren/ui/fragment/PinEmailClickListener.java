/*
 * Handles the email button of the pin dialog. It copies the edited title and description into the
 * owning EditPinDialogFragment and logs a marker event. It then builds an intent for
 * EmailComposeActivity carrying the coordinates, title and description, saves the pin through
 * onPinSaved, and starts the email screen from the owner.
 */
package com.belvaren.ui.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.belvaren.log.AppLogger;
import com.belvaren.ui.EmailComposeActivity;
import com.belvaren_marlin.R;

/**
 * Handles the click on the Email button of the Pin Dialog
 */
class PinEmailClickListener implements DialogInterface.OnClickListener {

    final EditPinDialogFragment owner;
    final View view;
    /**
     * The coordinates are fixed when the listener is built and are not re-read from the owner at
     * click time.
     */
    final String latitude;
    final String longitude;
    final EditPinDialogFragment.OnPinEditListener listener;

    PinEmailClickListener(
            EditPinDialogFragment owner,
            View view,
            String latitude,
            String longitude,
            EditPinDialogFragment.OnPinEditListener listener) {

        this.owner = owner;
        this.view = view;
        this.latitude = latitude;
        this.longitude = longitude;
        this.listener = listener;
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Send an email
        EditText title = view.findViewById(R.id.pinDialog_editTextTitle);
        EditText description = view.findViewById(R.id.pinDialog_editTextDescription);

        owner.pinTitle = title.getText().toString();
        owner.pinDescription = description.getText().toString();

        AppLogger.logMappingEvent(AppLogger.LogCategory.MARKER, "Send email");
        // The intent names EmailComposeActivity explicitly and carries the
        // INTENT_ACTION_EMAIL_MAP_PIN action string with no data URI; the four PIN_ extras below
        // hold the pin's values as strings.
        Intent intent = new Intent("INTENT_ACTION_EMAIL_MAP_PIN",
                null, owner.getActivity(), EmailComposeActivity.class);
        intent.putExtra("PIN_LATITUDE", latitude);
        intent.putExtra("PIN_LONGITUDE", longitude);
        intent.putExtra("PIN_MARKER_TITLE", owner.pinTitle);
        intent.putExtra("PIN_MARKER_DESCRIPTION", owner.pinDescription);

        // Save any changed values
        listener.onPinSaved(owner.pinLocation, owner.pinTitle, owner.pinDescription, owner.pinId,
                owner.positionInAdapter, owner.pinIconKey);
        // onPinSaved has already run, so the edited title and description are saved whether or not
        // an email is sent.
        owner.startActivity(intent);
    }
}
