package com.belvaren.ui;

class HomeSecondIconUpdater implements Runnable {
    final HomeActivity activity;

    HomeSecondIconUpdater(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run()  {
        // Shows the alert success icon and marks an alert as pending.
        activity.alertButton.setCompoundDrawables(null, activity.alertSuccessIcon, null, null);
        activity.alertPending = true;
    }
}
