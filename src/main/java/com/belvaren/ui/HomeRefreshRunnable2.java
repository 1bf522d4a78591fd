/*
 * Runnable whose only step is asking HomeActivity to update its message animation.
 */
package com.belvaren.ui;

class HomeRefreshRunnable2 implements Runnable {
    final HomeActivity activity;

    HomeRefreshRunnable2(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.updateMessageAnimation();
    }
}
