/*
 * Sets the map activity's location source label from the source captured at construction: red for
 * none, green for VMS and yellow for GPS. It changes views, so it has to run on the UI thread.
 */
package com.belvaren.ui;

import com.belvaren_marlin.R;

/**
 * Runnable for location text updates
 */
class LocationTextUpdater implements Runnable
{
    final MapActivity activity;
    final MapActivity.LocationSource source;

    LocationTextUpdater(MapActivity $activity, MapActivity.LocationSource $source)
    {
        activity = $activity;
        source = $source;
    }

    @Override
    public void run()
    {
        // A null or other source matches no branch and leaves the label's text and color
        // unchanged.
        if (MapActivity.LocationSource.NO_LOCATION == source) {

            activity.locationSourceText.setTextColor(activity.getResources().getColor(R.color.solid_red));
            activity.locationSourceText.setText(R.string.no_location);

        } else if (MapActivity.LocationSource.VMS_LOCATION == source) {

            activity.locationSourceText.setTextColor(activity.getResources().getColor(R.color.solid_green));
            activity.locationSourceText.setText(R.string.vms);

        } else if (MapActivity.LocationSource.GPS_LOCATION == source) {

            activity.locationSourceText.setTextColor(activity.getResources().getColor(R.color.solid_yellow));
            activity.locationSourceText.setText(R.string.gps);

        }
    }
}
