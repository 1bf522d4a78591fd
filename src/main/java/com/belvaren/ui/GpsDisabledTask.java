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
        activity.gpsStatusIcon.setImageResource(R.drawable.icn_gps_disabled);

        // And the text
        if( activity.gpsDeviceText.isShown() ) {
            activity.gpsDeviceText.setText("");
        }
    }
}
