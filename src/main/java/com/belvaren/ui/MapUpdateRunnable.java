/*
 * Delegates to the map activity's updateLocationMarker, so that refresh can be posted to a handler
 * as a Runnable.
 */
package com.belvaren.ui;

/**
 * Runnable that updates the map
 */
class MapUpdateRunnable implements Runnable
{
    final MapActivity activity;

    MapUpdateRunnable(MapActivity $activity)
    {
        activity = $activity;
    }

    @Override
    public void run()
    {
        activity.updateLocationMarker();
    }
}
