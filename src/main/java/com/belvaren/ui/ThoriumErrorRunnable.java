/*
 * Shows the error line on the synchronisation settings screen by filling its format string with
 * the error code, as text, and the message.
 */
package com.belvaren.ui;

import android.view.View;

import com.belvaren_marlin.R;

class ThoriumErrorRunnable implements Runnable {
    final ThoriumXSynchronizationSettingsActivity activity;
    final int errorCode;
    final String message;

    ThoriumErrorRunnable(ThoriumXSynchronizationSettingsActivity thoriumXSynchronizationSettingsActivity, int errorCode, String message) {
        this.activity = thoriumXSynchronizationSettingsActivity;
        this.errorCode = errorCode;
        this.message = message;
    }

    @Override
    public void run() {
        // Visibility is set on every run, so the line stays shown until other code hides it.
        this.activity.thoriumErrorValue.setVisibility(View.VISIBLE);
        this.activity.thoriumErrorValue.setText(String.format(this.activity.getString(R.string.settings_thorium_x_related_info_error), new Object[]{String.valueOf(this.errorCode), this.message}));
    }
}
