package com.belvaren.ui;

class HomeFirstIconUpdater implements Runnable {
    final HomeActivity activity;

    HomeFirstIconUpdater(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run()  {
        // Shows the alert pending icon and marks an alert as pending.
        activity.alertButton.setCompoundDrawables(null, activity.alertPendingIcon, null, null);
        activity.alertPending = true;
    }
}
