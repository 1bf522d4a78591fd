/*
 * Turns the regular-reporting switch off when run; CheckSwitchRunnable turns it back on.
 */
package com.belvaren.ui;

class UncheckSwitchRunnable implements Runnable {
    final ThoriumXSynchronizationSettingsActivity activity;

    UncheckSwitchRunnable(ThoriumXSynchronizationSettingsActivity thoriumXSynchronizationSettingsActivity) {
        this.activity = thoriumXSynchronizationSettingsActivity;
    }

    @Override
    public void run() {
        this.activity.regularReportingSwitch.setChecked(false);
    }
}
