/*
 * Map listener whose scroll and zoom callbacks both go to one handler that returns true and does
 * nothing else.
 */
package com.belvaren.fishingreco;

import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;

class MapChangeListener implements MapListener {
    final FishRecommendationsActivity activity;

    MapChangeListener(FishRecommendationsActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onScroll(ScrollEvent event) {
        return handleMapEvent();
    }

    @Override
    public boolean onZoom(ZoomEvent event) {
        return handleMapEvent();
    }

    /**
     * Shared by both callbacks, so any per-event work added here applies to scroll and zoom alike.
     */
    private boolean handleMapEvent() {
        return true;
    }
}
