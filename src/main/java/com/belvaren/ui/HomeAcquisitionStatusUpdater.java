/*
 * Puts HomeActivity's status into the acquisition-in-progress state. It sets the status text,
 * colours it dark orange and shows the zero-bar satellite icon.
 */
package com.belvaren.ui;

import androidx.core.content.ContextCompat;

import com.belvaren_marlin.R;

class HomeAcquisitionStatusUpdater implements Runnable {
    final HomeActivity activity;

    HomeAcquisitionStatusUpdater(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run()  {
        activity.thoriumStatusText.setText(
                activity.getResources().getString(R.string.text_home_status_acquisition_in_progress));
        // The colour and drawable are resolved through ContextCompat with the application context,
        // which works across API levels.
        activity.thoriumStatusText.setTextColor(
                ContextCompat.getColor(activity.getApplicationContext(), android.R.color.holo_orange_dark));
        activity.signalStrengthIcon
                .setImageDrawable(ContextCompat.getDrawable(activity.getApplicationContext(),
                        R.drawable.icn_satellite_0_bars));
    }
}
