package com.belvaren.ui;

import android.view.View;

class MapHideOverlayRunnable implements Runnable
{
    final MapActivity activity;

    MapHideOverlayRunnable(MapActivity $activity)
    {
        activity = $activity;
    }

    @Override
    public void run()
    {
        // The overlay flag is cleared before the view is hidden.
        activity.setOverlayActive(false);
        activity.overlayView.setVisibility(View.GONE);
    }
}
