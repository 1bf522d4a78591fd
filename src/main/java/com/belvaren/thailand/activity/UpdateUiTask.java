/*
 * Runnable posted for an update-UI broadcast; it only refreshes the activity's button states.
 */
package com.belvaren.thailand.activity;

class UpdateUiTask implements Runnable {
    final FishingActivitiesReceiver receiver;

    UpdateUiTask(FishingActivitiesReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void run() {
        FishingActivitiesActivity.instance.updateButtonStates();
    }
}
