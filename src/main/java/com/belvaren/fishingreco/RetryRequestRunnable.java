/*
 * Asks the thorium client for its sending status, then requests new recommendations; both calls go
 * through the task's outer activity.
 */
package com.belvaren.fishingreco;

class RetryRequestRunnable implements Runnable {
    final FishRecommendationsActivity.RecommendationRequestTask callback;

    RetryRequestRunnable(FishRecommendationsActivity.RecommendationRequestTask callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.outer.thoriumClient.requestSendingStatus();
        callback.outer.requestNewRecommendations();
    }
}
