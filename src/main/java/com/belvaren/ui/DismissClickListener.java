/*
 * Dialog button handler that closes the dialog it was clicked in, whichever button was pressed.
 */
package com.belvaren.ui;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
    final MapActivity activity;

    DismissClickListener(MapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
