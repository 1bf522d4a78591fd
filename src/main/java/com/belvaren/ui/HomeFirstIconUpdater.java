package com.belvaren.ui;

class HomeFirstIconUpdater implements Runnable {
    final HomeActivity activity;

    HomeFirstIconUpdater(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run()  {
        // Shows the first icon and marks an alert as pending.
        activity.iconView.setCompoundDrawables(null, activity.firstIconDrawable, null, null);
        activity.alertPending = true;
    }
}
