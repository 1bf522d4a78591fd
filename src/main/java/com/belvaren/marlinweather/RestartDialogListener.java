/*
 * Ok handler of the new-report dialog; it restarts the activity.
 */
package com.belvaren.marlinweather;

import android.content.DialogInterface;
import android.content.Intent;

class RestartDialogListener implements DialogInterface.OnClickListener {
    private final MarlinWeatherActivity activity;

    RestartDialogListener(MarlinWeatherActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The intent is read before finish; since onNewIntent never replaces it, the restart
        // reuses the launching intent and its tab extra.
        Intent intent = activity.getIntent();
        activity.finish();
        activity.startActivity(intent);
    }
}
