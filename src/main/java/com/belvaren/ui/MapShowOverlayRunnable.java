package com.belvaren.ui;

import android.view.View;

class MapShowOverlayRunnable implements Runnable
{
    final MapActivity activity;

    MapShowOverlayRunnable(MapActivity $activity)
    {
        activity = $activity;
    }

    @Override
    public void run()
    {
        // Only the view changes, and setOverlayActive is not called here.
        activity.overlayView.setVisibility(View.VISIBLE);
    }
}
