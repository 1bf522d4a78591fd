package com.belvaren.ui;

class HomeThirdIconUpdater implements Runnable {
    final HomeActivity activity;

    HomeThirdIconUpdater(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Shows the alert failed icon and marks an alert as pending.
        activity.alertButton.setCompoundDrawables(null, activity.alertFailedIcon, null, null);
        activity.alertPending = true;
    }
}
