package com.belvaren.ui;

import android.widget.CompoundButton;

import com.belvaren.log.AppLogger;

/**
 * Region switch. It passes the checked state under NE and InRegion, then advances the stored trip
 * state.
 */
class TripRegionCheckListener implements CompoundButton.OnCheckedChangeListener{

    final HomeActivity activity;
    TripRegionCheckListener(HomeActivity activity){this.activity=activity;}

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Update the NE state
        this.activity.neStatePrefs.setRegionEnabled("NE", isChecked);
        this.activity.neDebugPrefs.putBoolean("InRegion", isChecked);

        // Toggle the trip state and delete the trip properties when leaving the region
        String trip = this.activity.neDebugPrefs.getString("SHARED_PREF_KEY_TRIP_PREFIXNE",
                "TRIP_NOT_STARTED");
        if (isChecked==true) {
            // Entering starts a trip only from not started or ended; a started trip stays started.
            if (trip.equals("TRIP_NOT_STARTED") || trip.equals(("TRIP_ENDED"))) {
                trip="TRIP_STARTED";
            }
        } else {
            // Leaving ends a started trip and removes each entry whose key() value starts with
            // "trip.NE". Leaving with no started trip changes only the flags.
            if (trip.equals("TRIP_STARTED")) {
                for (net.grandcentrix.tray.core.TrayItem neProperty: this.activity.neDebugPrefs.getAll()) {
                    if (neProperty != null && neProperty.key() != null &&
                            neProperty.key().startsWith("trip.NE")) {
                        AppLogger.debug(HomeActivity.TAG, "Property " + neProperty.key() + " deleted");
                        this.activity.neDebugPrefs.remove(neProperty.key());
                    }
                }
                trip="TRIP_ENDED";
            }
        }
        // The trip state is written back even when it did not change.
        this.activity.neDebugPrefs.putString("SHARED_PREF_KEY_TRIP_PREFIXNE",trip);
    }
}
