/*
 * Snackbar action for the overlay permission. It clears the rationale flag, starts the kiosk
 * service and requests the permission; BaseActivity's onActivityResult stops the service again.
 */
package com.belvaren.ui;

import android.view.View;

import com.belvaren.log.AppLogger;
import com.belvaren.util.KioskUtils;

class OpenOverlaySettingsListener implements View.OnClickListener {
    final BaseActivity activity;

    OpenOverlaySettingsListener(BaseActivity baseActivity) {
        this.activity = baseActivity;
    }

    @Override
    public void onClick(View view) {
        AppLogger.debug(BaseActivity.TAG, "Opening system alert settings");
        this.activity.permissionHelper.setRationaleShown(false);
        KioskUtils.startKioskService(this.activity);
        this.activity.permissionHelper.requestOverlayPermission();
    }
}
