/*
 * Runnable posted after a thorium status update; it refreshes the activity's button states.
 */
package com.belvaren.thailand.activity;

class RefreshUiTask implements Runnable {
    final FishingActivitiesReceiver receiver;

    RefreshUiTask(FishingActivitiesReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void run() {
        FishingActivitiesActivity.instance.updateButtonStates();
    }
}
