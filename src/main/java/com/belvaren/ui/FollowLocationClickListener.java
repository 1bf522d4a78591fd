package com.belvaren.ui;

import android.view.View;

class FollowLocationClickListener implements View.OnClickListener
{
    final MapActivity activity;

    FollowLocationClickListener(MapActivity $activity)
    {
        activity = $activity;
    }

    @Override
    public void onClick(View v)
    {
	    // Re-centering needs a marker. With none, a disabled state still switches to enabled
	    // below.
	    if (activity.currentLocationMarker != null) {
	        if (MapActivity.FollowLocationState.FOLLOW_LOCATION_ENABLED == activity.followLocationState
	                    || MapActivity.FollowLocationState.FOLLOW_LOCATION_DISABLED == activity.followLocationState) {
	            activity.mapView.getController().animateTo(activity.currentLocationMarker.getPosition());
	        }
	    }
	    // A click while enabled only re-centers, and NO_LOCATION is never changed here.
	    if (MapActivity.FollowLocationState.FOLLOW_LOCATION_DISABLED == activity.followLocationState) {
		    activity.setFollowLocationState(MapActivity.FollowLocationState.FOLLOW_LOCATION_ENABLED);
	    }
    }
}
