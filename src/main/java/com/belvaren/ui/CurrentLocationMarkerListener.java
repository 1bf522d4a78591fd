/*
 * Opens a dialog describing the map activity's current location when the current-location marker
 * is tapped. The location is read from activity.currentLocation at tap time, not when the listener
 * is built, so it shows the latest value; unlike the Argos pin listener, every tap shows a new
 * dialog.
 */
package com.belvaren.ui;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

import com.belvaren.ui.fragment.CurrentLocationDialogFragment;
import com.belvaren.util.DialogUtils;

/**
 * Listener for current location marker clicks
 */
class CurrentLocationMarkerListener implements Marker.OnMarkerClickListener
{
    final MapActivity activity;

    CurrentLocationMarkerListener(MapActivity $activity)
    {
        activity = $activity;
    }

    @Override
    public boolean onMarkerClick(final Marker marker, final MapView mapView)
    {
        final CurrentLocationDialogFragment currentLocationDialogFragment =
                CurrentLocationDialogFragment.newInstance(activity.currentLocation);
        DialogUtils.showDialog(activity.getSupportFragmentManager(), currentLocationDialogFragment,
                "currentLocationInfoDialog");

        // False keeps the tap unconsumed so other overlays still see it.
        return false;
    }
}
