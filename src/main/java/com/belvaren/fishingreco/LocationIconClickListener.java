/*
 * Handles taps on the location icon by recentering the map on the position marker and turning
 * following back on if it was off.
 */
package com.belvaren.fishingreco;

import android.view.View;

class LocationIconClickListener implements View.OnClickListener {
    final FishRecommendationsActivity activity;

    LocationIconClickListener(FishRecommendationsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Recenters only when a marker exists and a follow mode is active; in the no-location
        // state the tap does nothing.
        if (activity.positionMarker != null &&
                (FishRecommendationsActivity.FollowState.FOLLOW_LOCATION_ENABLED == activity.followState ||
                        FishRecommendationsActivity.FollowState.FOLLOW_LOCATION_DISABLED == activity.followState)) {
            activity.mapView.getController().animateTo(activity.positionMarker.getPosition());
        }
        // A tap while following is off both recenters and re-enables following.
        if (FishRecommendationsActivity.FollowState.FOLLOW_LOCATION_DISABLED == activity.followState) {
            activity.setFollowState(FishRecommendationsActivity.FollowState.FOLLOW_LOCATION_ENABLED);
        }
    }
}
