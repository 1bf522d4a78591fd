/*
 * Dialog button listener that cancels its dialog, so the dialog's cancel handling runs, whichever
 * button was pressed.
 */
package com.belvaren.ui;

import android.content.DialogInterface;

class CounterCancelListener implements DialogInterface.OnClickListener {
    final CounterActivity activity;

    CounterCancelListener(CounterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
