package com.belvaren.ui;

import com.belvaren_marlin.R;

/**
 * Runnable for location marker icon updates
 */
class LocationIconUpdater implements Runnable
{
    final MapActivity activity;
    /**
     * Fixed at construction, so a new runnable is needed for each state change.
     */
    final MapActivity.FollowLocationState mode;

    LocationIconUpdater(MapActivity $activity, MapActivity.FollowLocationState $mode)
    {
        activity = $activity;
        mode = $mode;
    }

    @Override
    public void run()
    {
        // Each follow state maps to one drawable. Any other mode, null included, falls through and
        // leaves the current icon on locationStatusIcon.
        if (MapActivity.FollowLocationState.NO_LOCATION == mode) {

            activity.locationStatusIcon.setImageDrawable(androidx.core.content.res.ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_location_disabled_black_48dp, null));

        } else if (MapActivity.FollowLocationState.FOLLOW_LOCATION_ENABLED == mode) {

            activity.locationStatusIcon.setImageDrawable(androidx.core.content.res.ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_gps_fixed_black_48dp, null));

        } else if (MapActivity.FollowLocationState.FOLLOW_LOCATION_DISABLED == mode) {

            activity.locationStatusIcon.setImageDrawable(androidx.core.content.res.ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_gps_not_fixed_black_48dp, null));

        }
    }
}
