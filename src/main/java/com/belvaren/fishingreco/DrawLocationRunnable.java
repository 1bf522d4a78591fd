/*
 * Redraws the activity's map view when run; mapView must already be set, as it is used without a
 * check.
 */
package com.belvaren.fishingreco;

class DrawLocationRunnable implements Runnable {
    final FishRecommendationsActivity activity;

    DrawLocationRunnable(FishRecommendationsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.mapView.invalidate();
    }
}
