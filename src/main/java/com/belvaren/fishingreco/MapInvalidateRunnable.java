package com.belvaren.fishingreco;

class MapInvalidateRunnable implements Runnable {
    final FishRecommendationsActivity activity;

    MapInvalidateRunnable(FishRecommendationsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Requests a map redraw; View.invalidate has to be called on the UI thread.
        activity.mapView.invalidate();
    }
}
