/*
 * Refreshes the Thorium connection display on the home screen from state already stored on the
 * activity. Unless demo data takes over, it shows the Thorium ID. The connection status then
 * chooses the status text, its colour and a satellite icon resource, and when connected the RSSI
 * picks the bar count. The icon is replaced at the end only if a resource was chosen.
 */
package com.belvaren.ui;

import androidx.core.content.ContextCompat;

import com.belvaren.log.AppLogger;
import com.belvaren.ui.widget.StyleableTextView;
import com.belvaren.util.DialogUtils;
import com.belvaren_marlin.R;

class ThoriumStatusUpdater implements Runnable {

    final HomeActivity activity;


    ThoriumStatusUpdater(HomeActivity activity) {
        this.activity = activity;
    }


    @Override
    public void run() {

        // When showDemoDataIfEnabled returns true, the rest of the refresh is skipped.
        if (activity.showDemoDataIfEnabled() ) return;

        // The TID shows as soon as a status report brings it, not only on the next resume.
        if (activity.thoriumId > 0) {
            ((StyleableTextView) activity.findViewById(R.id.txt_home_tid)).setText(String.valueOf(activity.thoriumId));
        }

        // A value of -1 means no icon was chosen. It stays -1 for a connection status outside 0 to
        // 3 or a connected RSSI outside -1 to 5, and in those cases the current icon is kept.
        int signalStrengthResource = -1;

        switch (activity.connectionStatus) {
            case 0: // Thorium connected
                AppLogger.debug(HomeActivity.TAG, "RSSI : updateThoriumStatus - CM_THORIUM_CONNECTED");

                // The status text view may be null; the icon is still chosen when it is.
                if ( activity.thoriumStatusText != null ){
                    if ( DialogUtils.isIxModel() )
                        activity.thoriumStatusText.setText(activity.getString(R.string.availableCaps));
                    else
                        activity.thoriumStatusText.setText(activity.getResources().getString(R.string.text_home_status_connected));

                    // The idling resource is enabled only on this connected path, and only when
                    // the status text view exists.
                    if (activity.idlingResource != null)
                        activity.idlingResource.setEnabled(true);

                    // The connected colour is read through ContextCompat, while the disconnected
                    // path below calls Resources.getColor directly.
                    activity.thoriumStatusText.setTextColor(ContextCompat.getColor( activity.getApplicationContext(), android.R.color.holo_green_light ) );
                }

                switch(activity.signalRssi) {
                    case -1:
                        signalStrengthResource = R.drawable.icn_satellite_disabled; break;
                    case 0:
                        signalStrengthResource = R.drawable.icn_satellite_0_bars; break;
                    case 1:
                        signalStrengthResource = R.drawable.icn_satellite_1_bar; break;
                    case 2:
                        signalStrengthResource = R.drawable.icn_satellite_2_bars; break;
                    case 3:
                        signalStrengthResource = R.drawable.icn_satellite_3_bars; break;
                    case 4:
                    case 5:     // no 5 bars icon
                        signalStrengthResource = R.drawable.icn_satellite_4_bars; break;
                    default:
                        signalStrengthResource = -1; break;
                }

                AppLogger.debug(HomeActivity.TAG, "RSSI : updateThoriumStatus - RSSI : " + activity.signalRssi );
                break;

            case 1: // Thorium disconnected
                AppLogger.debug(HomeActivity.TAG, "RSSI : updateThoriumStatus - CM_THORIUM_DISCONNECTED");

                // The disabled icon is set first, then replaced by four bars when
                // HomeActivity.isDemoMode is on.
                signalStrengthResource = R.drawable.icn_satellite_disabled;

                if ( activity.thoriumStatusText != null ){
                    if ( DialogUtils.isIxModel() )
                        activity.thoriumStatusText.setText(activity.getResources().getString(R.string.not_available_long));
                    else
                        activity.thoriumStatusText.setText(activity.getResources().getString(R.string.text_home_status_disconnected));

                    activity.thoriumStatusText.setTextColor(activity.getResources().getColor(android.R.color.holo_red_light));
                }

                if (HomeActivity.isDemoMode)
                    signalStrengthResource = R.drawable.icn_satellite_4_bars;
                break;

            // Statuses 2 and 3 delegate their text to activity methods and both use the disabled
            // satellite icon.
            case 2:
                activity.showAcquisitionInProgress();
                signalStrengthResource = R.drawable.icn_satellite_disabled;
                break;
            case 3:
                activity.showUnknownStatus();
                signalStrengthResource = R.drawable.icn_satellite_disabled;
                break;
        } // end switch: connectionStatus

        if( signalStrengthResource != -1 )
            activity.signalStrengthIcon.setImageDrawable(ContextCompat.getDrawable(activity.getApplicationContext(), signalStrengthResource));

    }
}
