/*
 * Runnable posted to the UI thread when a request completes; it passes the finished event type to
 * the activity's applyStatus, then refreshes the activity's button states.
 */
package com.belvaren.thailand.activity;

class ClearAnimationTask implements Runnable {
    final FishingActivitiesReceiver receiver;
    final String message;

    ClearAnimationTask(FishingActivitiesReceiver receiver, String message) {
        this.receiver = receiver;
        this.message = message;
    }

    @Override
    public void run() {
        FishingActivitiesActivity.instance.applyStatus(message);
        FishingActivitiesActivity.instance.updateButtonStates();
    }
}
