/*
 * Sets HomeActivity's status to unknown. It shows the unknown text in dark grey with the zero-bar
 * satellite icon, matching the acquisition updater except for text and colour.
 */
package com.belvaren.ui;

import androidx.core.content.ContextCompat;

import com.belvaren_marlin.R;

class HomeUnknownStatusUpdater implements Runnable {
    final HomeActivity activity;

    HomeUnknownStatusUpdater(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run()  {
        activity.thoriumStatusText.setText(
                activity.getResources().getString(R.string.text_home_status_unknown));
        activity.thoriumStatusText.setTextColor(
                ContextCompat.getColor(activity.getApplicationContext(), android.R.color.darker_gray));
        activity.signalStrengthIcon
                .setImageDrawable(ContextCompat.getDrawable(activity.getApplicationContext(),
                        R.drawable.icn_satellite_0_bars));
    }
}
