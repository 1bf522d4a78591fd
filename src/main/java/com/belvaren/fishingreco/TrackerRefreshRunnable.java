package com.belvaren.fishingreco;

class TrackerRefreshRunnable implements Runnable {
    final FishRecommendationsActivity.RecommendationRequestTask callback;

    TrackerRefreshRunnable(FishRecommendationsActivity.RecommendationRequestTask callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // The tracker client is refreshed first, then new recommendations are requested.
        callback.outer.thoriumClient.refresh();
        callback.outer.requestNewRecommendations();
    }
}
