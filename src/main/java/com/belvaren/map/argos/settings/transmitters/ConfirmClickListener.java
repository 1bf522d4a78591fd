/*
 * Handles the OK button: copies the typed name into the transmitter's description, then hands the
 * transmitter, with any color already picked, to the dialog's listener, which is the host
 * activity.
 */
package com.belvaren.map.argos.settings.transmitters;

import android.content.DialogInterface;

class ConfirmClickListener implements DialogInterface.OnClickListener {

    final EditTransmitterDialogFragment dialog;

    ConfirmClickListener(EditTransmitterDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.dialog.transmitter.setDescription(this.dialog.nameInput.getText().toString());
        this.dialog.listener.onTransmitterEdited(this.dialog.transmitter);
    }
}
