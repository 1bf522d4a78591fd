/*
 * Passes a captured Location to the activity's onLocationChanged when run.
 */
package com.belvaren.fishingreco;

import android.location.Location;

class GpsLocationRunnable implements Runnable {
    final FishRecommendationsActivity.GpsRefreshTask outer;
    final Location location;

    GpsLocationRunnable(FishRecommendationsActivity.GpsRefreshTask outer, Location location) {
        this.outer = outer;
        this.location = location;
    }

    @Override
    public void run() {
        // Goes through the static activeInstance, not the stored outer task, so whichever activity
        // is active at run time receives the location.
        FishRecommendationsActivity.activeInstance.onLocationChanged(location);
    }
}
