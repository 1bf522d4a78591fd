/*
 * Turns the activity's regular-reporting switch on when run, so other code can post it to the UI
 * thread.
 */
package com.belvaren.ui;

class CheckSwitchRunnable implements Runnable {
    final ThoriumXSynchronizationSettingsActivity activity;

    CheckSwitchRunnable(ThoriumXSynchronizationSettingsActivity thoriumXSynchronizationSettingsActivity) {
        this.activity = thoriumXSynchronizationSettingsActivity;
    }

    @Override
    public void run() {
        this.activity.regularReportingSwitch.setChecked(true);
    }
}
