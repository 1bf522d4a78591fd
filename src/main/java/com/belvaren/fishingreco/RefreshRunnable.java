package com.belvaren.fishingreco;

class RefreshRunnable implements Runnable {
    final FishRecommendationsActivity activity;

    RefreshRunnable(FishRecommendationsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Overlays are cleared before the reload so the new recommendations are not drawn over the
        // previous set.
        FishRecommendationsActivity.activeInstance.clearRecommendationOverlays();
        FishRecommendationsActivity.activeInstance.loadRecommendations();
    }
}
