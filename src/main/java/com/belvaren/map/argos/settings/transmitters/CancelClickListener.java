/*
 * Handles the edit dialog's negative button by dismissing the dialog it was clicked on; nothing is
 * sent to the listener.
 */
package com.belvaren.map.argos.settings.transmitters;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {

    final EditTransmitterDialogFragment dialog;

    CancelClickListener(EditTransmitterDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
