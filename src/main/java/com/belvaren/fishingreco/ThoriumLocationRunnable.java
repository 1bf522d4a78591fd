package com.belvaren.fishingreco;

import com.belvaren_marlin.R;

import java.util.Date;
import java.util.TimeZone;

class ThoriumLocationRunnable implements Runnable {
    final FishRecommendationsActivity activity;
    final String title;
    final String subtitle;
    final int index;
    final float score;
    final Date timestamp;

    ThoriumLocationRunnable(FishRecommendationsActivity activity,
                    String title,
                    String subtitle,
                    int index,
                    float score,
                    Date timestamp) {
        this.activity = activity;
        this.title = title;
        this.subtitle = subtitle;
        this.index = index;
        this.score = score;
        this.timestamp = timestamp;
    }

    @Override
    public void run() {
        // The timestamp is shifted by the device's time-zone offset at that instant: a UTC instant
        // of 12:00 becomes 14:00 at UTC+2.
        activity.updateLocation(true,
                title,
                subtitle,
                index,
                score,
                timestamp.getTime() + TimeZone.getDefault().getOffset(timestamp.getTime()),
                activity.getString(R.string.vms).toUpperCase());

        // The marker is refreshed after the location values are updated.
        activity.updateLocationMarker();
    }
}
