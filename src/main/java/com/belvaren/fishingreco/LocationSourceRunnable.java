/*
 * Shows which source supplies the position by setting the location caption's text and color from a
 * LocationSource captured at construction.
 */
package com.belvaren.fishingreco;

import com.belvaren_marlin.R;

class LocationSourceRunnable implements Runnable {
    final FishRecommendationsActivity activity;
    /**
     * Fixed at construction, so the caption reflects the source at the time the runnable was made.
     */
    final FishRecommendationsActivity.LocationSource source;

    LocationSourceRunnable(FishRecommendationsActivity activity,
                     FishRecommendationsActivity.LocationSource source) {
        this.activity = activity;
        this.source = source;
    }

    @Override
    public void run() {
        // No location shows in red, VMS in green and GPS in yellow. Any other value, including
        // null, leaves the caption as it was, both text and color.
        if (FishRecommendationsActivity.LocationSource.NO_LOCATION == source) {
            activity.locationStateCaption.setTextColor(activity.getResources().getColor(R.color.solid_red));
            activity.locationStateCaption.setText(R.string.no_location);
        }
        else if (FishRecommendationsActivity.LocationSource.VMS_LOCATION == source) {
            activity.locationStateCaption.setTextColor(activity.getResources().getColor(R.color.solid_green));
            activity.locationStateCaption.setText(R.string.vms);
        }
        else if (FishRecommendationsActivity.LocationSource.GPS_LOCATION == source) {
            activity.locationStateCaption.setTextColor(activity.getResources().getColor(R.color.solid_yellow));
            activity.locationStateCaption.setText(R.string.gps);
        }
    }
}
