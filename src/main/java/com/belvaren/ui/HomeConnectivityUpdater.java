/*
 * Refreshes HomeActivity's modules. It initialises them, then shows or hides the internet
 * indicator when isMarlinPro is set, then arranges the modules for the current orientation.
 */
package com.belvaren.ui;

import android.view.View;

import com.belvaren.settings.FormSetting;
import com.belvaren.util.FormatUtils;

class HomeConnectivityUpdater implements Runnable {
    final HomeActivity activity;

    HomeConnectivityUpdater(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.initModules();
        if (HomeActivity.isMarlinPro) {
            // If either view is null, the visibility step is skipped rather than throwing.
            // Otherwise both views share the visibility chosen by the INTERNET form setting.
            if ((null != activity.internetIcon) && (null != activity.internetStatusText)) {
                if (FormSetting.INTERNET.isEnabled(activity.formConfigProperties)) {
                    activity.internetIcon.setVisibility(View.VISIBLE);
                    activity.internetStatusText.setVisibility(View.VISIBLE);
                } else {
                    activity.internetIcon.setVisibility(View.GONE);
                    activity.internetStatusText.setVisibility(View.GONE);
                }
            }
        }
        // Runs on every call, whatever the flag, and passes true when the device is in portrait.
        activity.rearrangeModules(FormatUtils.isPortrait(
                activity.getApplicationContext()));
    }
}
