/*
 * Waits for the map's first global layout, then computes the lat/lon grid once.
 */
package com.belvaren.fishingreco;

import android.view.ViewTreeObserver;

class MapLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener{
    final FishRecommendationsActivity activity;

    MapLayoutListener(FishRecommendationsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onGlobalLayout() {
        // Removes itself first, so later layout passes no longer trigger a grid update.
        activity.mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        activity.updateLatLonGrid();
    }
}
