package com.belvaren.ui;

import android.graphics.Point;
import android.graphics.Rect;

import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;

class MapScrollZoomListener implements MapListener
{
	final MapActivity activity;
	//----------------------------------------------------------------------------------------------
	// PRIVATE FIELDS
	//----------------------------------------------------------------------------------------------
	/**
	 * Reused point for pixel conversion
	 */
	private final Point scratchPoint;

	MapScrollZoomListener(MapActivity $activity)
	{
		activity = $activity;
		// One Point is allocated here and overwritten by every toPixels call below.
		scratchPoint = new Point();

	}

	/**
	 * Check to see if the we need to revert to the FOLLOW_LOCATION_DISABLED state (i.e.,
	 * The current location is no longer on the screen).
	 *
	 * @param e ScrollEvent
	 * @return always true
	 */
	@Override
	public boolean onScroll(final ScrollEvent e)
	{
		// Scroll and zoom share one check, since either can move the marker off screen.
		return checkFollowLocation();
	}

	/**
	 * Check to see if the we need to revert to the FOLLOW_LOCATION_DISABLED state (i.e.,
	 * The current location is no longer on the screen).
	 *
	 * @param e ZoomEvent
	 * @return always true
	 */
	@Override
	public boolean onZoom(final ZoomEvent e)
	{
		return checkFollowLocation();
	}

	//----------------------------------------------------------------------------------------------
	// Helper Methods
	//----------------------------------------------------------------------------------------------
	/**
	 * Check to see if the we need to revert to the FOLLOW_LOCATION_DISABLED state.
	 *
	 * @return always true
	 */
	private boolean checkFollowLocation()
	{
		// Only the enabled state can drop to disabled. NO_LOCATION and disabled are left alone.
		if (MapActivity.FollowLocationState.FOLLOW_LOCATION_ENABLED == activity.followLocationState) {
			// if the map has moved such that the current location marker is no longer on screen,
			// set the location state to FOLLOW_LOCATION_DISABLED
			if (!isCurrentLocationOnScreen()) {
				activity.setFollowLocationState(MapActivity.FollowLocationState.FOLLOW_LOCATION_DISABLED);
			}
		}

		return true;
	}

	/**
	 * Convenience method to determine if the device's current location is within
	 * the MapView.
	 *
	 * @return true if the current location is within the MapView's screen bounds
	 */
	private boolean isCurrentLocationOnScreen() {
		boolean isOnScreen = false;

		// With no marker this returns false, so an enabled follow state drops to disabled on the
		// next scroll or zoom.
		if (activity.myLocationMarker != null
				&& activity.followLocationState == MapActivity.FollowLocationState.FOLLOW_LOCATION_ENABLED) {

			// get the bounds of the MapView
			final Rect screenRect = activity.mapView.getProjection().getScreenRect();

			// check to see if the current location is within the bounds of the MapView
			final Point screenPoint = activity.mapView.getProjection()
					.toPixels(activity.myLocationMarker.getPosition(), scratchPoint);

			// Rect.contains includes the left and top edges but excludes the right and bottom
			// ones.
			isOnScreen = screenRect.contains(screenPoint.x, screenPoint.y);

		}

		return isOnScreen;
	}
}
