package com.belvaren.ui;

import android.view.View;

class SyncStoppedRunnable implements Runnable
{
    final MapActivity activity;

    SyncStoppedRunnable(MapActivity $activity)
    {
        activity = $activity;
    }

    @Override
    public void run()
    {
        // The pending state is cleared before the view is hidden.
        activity.onPendingStateChanged(false);
        activity.argosSearchProgressBar.setVisibility(View.GONE);
    }
}
