/*
 * Shows one ArgosMetadataDialog for the tapped Argos pin, built from the location and transmitter
 * captured when the listener was made. The dialog is looked up by its tag first, and a new one is
 * created only when none is found or the found one is no longer attached, so repeated taps do not
 * stack dialogs.
 */
package com.belvaren.ui;

import com.belvaren.argos.model.ArgosLocation;
import com.belvaren.argos.model.ArgosTransmitter;
import com.belvaren.argos.search.ArgosMetadataDialog;
import com.belvaren.util.DialogUtils;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

/**
 * Listener for pin clicks
 */
class ArgosPinClickListener implements Marker.OnMarkerClickListener
{
	final ArgosLocation location;
	final ArgosTransmitter transmitter;
	final MapActivity activity;

	ArgosPinClickListener(MapActivity $activity, ArgosLocation $location, ArgosTransmitter $transmitter)
	{
		this.activity = $activity;
		this.location = $location;
		this.transmitter = $transmitter;
	}

	@Override
	public boolean onMarkerClick(final Marker marker, final MapView mapView)
	{
		ArgosMetadataDialog pinDialog = (ArgosMetadataDialog) activity.getSupportFragmentManager()
				.findFragmentByTag("argosPinInfoDialog");

		if (pinDialog == null || !pinDialog.isAdded()) {
			pinDialog = ArgosMetadataDialog.newInstance(location, transmitter);
			DialogUtils.showDialog(activity.getSupportFragmentManager(), pinDialog,
					"argosPinInfoDialog");
		}

		// Returning false leaves the tap unconsumed, so other map overlays can still handle it.
		return false;
	}
}
