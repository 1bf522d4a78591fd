/*
 * Dialog button listener for WeatherActivity that cancels its dialog, whichever button was
 * pressed.
 */
package com.belvaren.ui;

import android.content.DialogInterface;

class FormSubmitCancelListener implements DialogInterface.OnClickListener {
    final WeatherActivity activity;

    FormSubmitCancelListener(WeatherActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
