package com.belvaren.ui;

/**
 * Refreshes the home screen on whichever thread runs it.
 */
class MessageAnimationRunnable implements Runnable {
    final HomeActivity activity;

    MessageAnimationRunnable(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.updateMessageAnimation();
    }
}
