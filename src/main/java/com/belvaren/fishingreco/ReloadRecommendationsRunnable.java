/*
 * Clears the current recommendation overlays and loads recommendations again, acting on the static
 * activeInstance rather than the stored activity.
 */
package com.belvaren.fishingreco;

class ReloadRecommendationsRunnable implements Runnable {
    final FishRecommendationsActivity activity;

    ReloadRecommendationsRunnable(FishRecommendationsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Clearing first removes the old overlays before the new ones are loaded.
        FishRecommendationsActivity.activeInstance.clearRecommendationOverlays();
        FishRecommendationsActivity.activeInstance.loadRecommendations();
    }
}
