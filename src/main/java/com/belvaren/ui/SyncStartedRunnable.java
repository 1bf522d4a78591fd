package com.belvaren.ui;

import android.view.View;

class SyncStartedRunnable implements Runnable
{
    final MapActivity activity;

    SyncStartedRunnable(MapActivity $activity)
    {
        activity = $activity;
    }

    @Override
    public void run()
    {
        // Only the view changes, and onPendingStateChanged is not called here.
        activity.argosSearchProgressBar.setVisibility(View.VISIBLE);
    }
}
