/*
 * Marks the map activity's map view for redraw; invalidate() only schedules the draw, which the UI
 * thread performs.
 */
package com.belvaren.ui;

class MapInvalidateRunnable implements Runnable
{
    final MapActivity activity;

    MapInvalidateRunnable(MapActivity $activity)
    {
        activity = $activity;
    }

    @Override
    public void run() {
        activity.mapView.invalidate();
    }
}
