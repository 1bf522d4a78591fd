/*
 * Pushes a VMS position report captured at construction into the activity, then refreshes the
 * position marker.
 */
package com.belvaren.fishingreco;

import com.belvaren_marlin.R;

import java.util.Date;
import java.util.TimeZone;

class ThoriumLocationRunnable implements Runnable {
    final FishRecommendationsActivity activity;
    /**
     * Coordinates stay as strings and are passed unchanged to updateLocation.
     */
    final String latitude;
    final String longitude;
    final int heading;
    final float speed;
    /**
     * Must be non-null, because run reads its time in milliseconds.
     */
    final Date timestamp;

    ThoriumLocationRunnable(FishRecommendationsActivity activity,
                    String latitude,
                    String longitude,
                    int heading,
                    float speed,
                    Date timestamp) {
        this.activity = activity;
        this.latitude = latitude;
        this.longitude = longitude;
        this.heading = heading;
        this.speed = speed;
        this.timestamp = timestamp;
    }

    /**
     * The source label is the VMS string resource in upper case, and toUpperCase without a locale
     * follows the default locale's casing rules.
     */
    @Override
    public void run() {
        // The timestamp is shifted by the device's time-zone offset at that instant: a UTC instant
        // of 12:00 becomes 14:00 at UTC+2.
        activity.updateLocation(true,
                latitude,
                longitude,
                heading,
                speed,
                timestamp.getTime() + TimeZone.getDefault().getOffset(timestamp.getTime()),
                activity.getString(R.string.vms).toUpperCase());

        // Called after updateLocation, so the marker refresh sees the new position.
        activity.updateLocationMarker();
    }
}
