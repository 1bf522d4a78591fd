package com.belvaren.ui;

import com.belvaren.alert.db.AlertDb;

class HomeGpsIconUpdater implements Runnable {
    final HomeActivity activity;

    HomeGpsIconUpdater(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run()  {
        // The alert icon replaces the current one only when no alerts are pending, but the flag is
        // set either way.
        if (AlertDb.countPendingAlerts(activity) == 0) {
            activity.alertButton.setCompoundDrawables(null, activity.alertIcon, null, null);
        }
        activity.alertPending = true;
    }
}
