/*
 * Opens an EditPinDialogFragment for the tapped alert pin. It combines the marker's current
 * position, title and sub-description with the alert id and title, plus the selected flag captured
 * at construction. A new dialog is shown under one tag on every tap, and returning false leaves
 * the tap unconsumed.
 */
package com.belvaren.ui;

import com.belvaren.contact.model.AlertMarker;
import com.belvaren.ui.fragment.EditPinDialogFragment;
import com.belvaren.util.DialogUtils;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

/**
 * Listener that shows pin details when a pin marker is clicked
 */
class PinInfoMarkerListener implements Marker.OnMarkerClickListener
{
	final MapActivity activity;
	final AlertMarker alert;
	final boolean selected;

	PinInfoMarkerListener(MapActivity $activity, AlertMarker $alert, boolean $selected)
	{
		activity = $activity;
		alert = $alert;
		selected = $selected;
	}

	@Override
	public boolean onMarkerClick(final Marker marker, final MapView mapView)
	{
		final EditPinDialogFragment pinDialogFragment = EditPinDialogFragment.newInstance(
				marker.getPosition(),
				marker.getTitle(),
				marker.getSubDescription(),
				alert.getAlertId(),
				-1,
				alert.getTitle(),
				selected
				);
		DialogUtils.showDialog(activity.getSupportFragmentManager(), pinDialogFragment,
				"pinInfoDialog");

		return false;
	}
}
