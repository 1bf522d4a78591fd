package com.belvaren.ui;

import com.belvaren_marlin.R;

import java.util.Date;
import java.util.TimeZone;

/**
 *  Draws the latest reported position on the map.
 */
class MapUpdateRunnable2 implements Runnable {


    final MapActivity activity;
    final boolean positionValid;
    final String gpsLat;
    final String gpsLng;
    final int gpsHeading;
    final float gpsSpeed;
    final Date lastPduSent;

    MapUpdateRunnable2(MapActivity actor, boolean positionValid, String gpsLat, String gpsLng, int gpsHeading, float gpsSpeed, Date lastPduSent) {
        activity = actor;

        this.positionValid = positionValid;
        this.gpsLat = gpsLat;
        this.gpsLng = gpsLng;
        this.gpsHeading = gpsHeading;
        this.gpsSpeed = gpsSpeed;
        this.lastPduSent = lastPduSent;
    }

    /**
     * lastPduSent must be non-null. The offset is taken for the instant of
     * lastPduSent, so a UTC+2 zone adds 7200000 ms.
     */
    @Override
    public void run() {
        // the date is shifted to local time before being displayed
        activity.updateLocation(positionValid, gpsLat, gpsLng, gpsHeading, gpsSpeed, lastPduSent.getTime() + TimeZone.getDefault().getOffset(lastPduSent.getTime()), activity.getString(R.string.vms).toUpperCase());
        // Map state and position are refreshed only after the new position has been drawn.
        activity.updateZoneStatus();
        activity.updateLocationMarker();
    }

}
