/*
 * Handles taps on the location status control. When a location marker exists and the state is
 * FOLLOW_LOCATION_ENABLED or FOLLOW_LOCATION_DISABLED, the map animates to the marker; any other
 * state, such as NO_LOCATION, leaves the map still.
 */
package com.belvaren.ui;

import android.view.View;

class LocationStatusClickListener implements View.OnClickListener
{
    final MapActivity activity;

    LocationStatusClickListener(MapActivity $activity)
    {
        activity = $activity;
    }

    @Override
    public void onClick(View v)
    {
	    if (activity.myLocationMarker != null) {
	        if (MapActivity.FollowLocationState.FOLLOW_LOCATION_ENABLED == activity.followLocationState
	                    || MapActivity.FollowLocationState.FOLLOW_LOCATION_DISABLED == activity.followLocationState) {
	            activity.mapView.getController().animateTo(activity.myLocationMarker.getPosition());
	        }
	    }
	    // Recentring happens first, then a disabled state turns following back on.
	    if (MapActivity.FollowLocationState.FOLLOW_LOCATION_DISABLED == activity.followLocationState) {
		    activity.setFollowLocationState(MapActivity.FollowLocationState.FOLLOW_LOCATION_ENABLED);
	    }
    }
}
