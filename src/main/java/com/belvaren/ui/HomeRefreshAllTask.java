/*
 * Runs three HomeActivity steps in order: reorder the modules, log the preferences, then show the
 * tutorial if needed.
 */
package com.belvaren.ui;

class HomeRefreshAllTask implements Runnable {
    final HomeActivity activity;

    HomeRefreshAllTask(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.reorderModules();
        activity.logPreferences();
        activity.showTutorialIfNeeded();
    }
}
