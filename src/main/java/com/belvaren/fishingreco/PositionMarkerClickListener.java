/*
 * Opens a dialog describing the last known location when the position marker is tapped.
 */
package com.belvaren.fishingreco;

import com.belvaren.ui.fragment.CurrentLocationDialogFragment;
import com.belvaren.util.DialogUtils;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

class PositionMarkerClickListener implements Marker.OnMarkerClickListener {
    final FishRecommendationsActivity activity;

    PositionMarkerClickListener(FishRecommendationsActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMarkerClick(Marker marker, MapView mapView) {
        // Reads lastLocation at tap time, not a value captured when the listener was made.
        CurrentLocationDialogFragment currentLocationDialog = CurrentLocationDialogFragment.newInstance(activity.lastLocation);
        DialogUtils.showDialog(activity.getSupportFragmentManager(), currentLocationDialog, "currentLocationInfoDialog");
        // Returns false, so the tap is reported as not consumed.
        return false;
    }
}
