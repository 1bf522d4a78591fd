/*
 * Switches the home screen's GPS icon to the disabled image, and clears the GPS status text only
 * while that text is shown.
 */
package com.belvaren.ui;

import com.belvaren_marlin.R;

class GpsDisabledTask implements Runnable {

    final HomeActivity activity;


    GpsDisabledTask(HomeActivity activity){
        this.activity = activity;
    }


    @Override
    public void run() {

        // Set the status icon :
        activity.gpsIcon.setImageResource(R.drawable.icn_gps_disabled);

        // And the text
        if( activity.gpsStatusText.isShown() ) {
            activity.gpsStatusText.setText("");
        }
    }
}
