/*
 * Applies a FollowState captured at construction to the activity's location status icon when run,
 * choosing a location-disabled, GPS-fixed or GPS-not-fixed drawable.
 */
package com.belvaren.fishingreco;

import androidx.core.content.res.ResourcesCompat;

import com.belvaren_marlin.R;

class FollowStateRunnable implements Runnable {
    final FishRecommendationsActivity activity;
    /**
     * Fixed at construction, so the icon shows the state as it was when the runnable was made, not
     * when it runs.
     */
    final FishRecommendationsActivity.FollowState mode;

    FollowStateRunnable(FishRecommendationsActivity activity,
                            FishRecommendationsActivity.FollowState mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void run() {
        // Each of the three states maps to one drawable; any other value, including null, leaves
        // the icon unchanged.
        if (FishRecommendationsActivity.FollowState.NO_LOCATION == mode) {
            // ResourcesCompat with a null theme loads the drawable without applying theme
            // attributes.
            activity.locationStatusIcon.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(),
                    R.drawable.ic_location_disabled_black_48dp,
                    null));
        }
        else if (FishRecommendationsActivity.FollowState.FOLLOW_LOCATION_ENABLED == mode) {
            activity.locationStatusIcon.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(),
                    R.drawable.ic_gps_fixed_black_48dp,
                    null));
        }
        else if (FishRecommendationsActivity.FollowState.FOLLOW_LOCATION_DISABLED == mode) {
            activity.locationStatusIcon.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(),
                    R.drawable.ic_gps_not_fixed_black_48dp,
                    null));
        }
    }
}
