/*
 * Negative-button handler for the submission-failure dialog that onRequestUpdated shows; a click
 * only cancels that dialog.
 */
package com.belvaren.marlinweather;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {
    final MarlinWeatherActivity activity;

    CancelDialogListener(MarlinWeatherActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
