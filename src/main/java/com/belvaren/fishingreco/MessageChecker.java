/*
 * When run, stops location updates on the activity's thorium client, but only when the client
 * exists and reports that it is running.
 */
package com.belvaren.fishingreco;

class MessageChecker implements Runnable {
    final FishRecommendationsActivity activity;

    MessageChecker(FishRecommendationsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.thoriumClient != null && activity.thoriumClient.isRunning()) {
            activity.thoriumClient.stopLocationUpdates();
        }
    }
}
