/*
 * Chooses the maps, forms and weather button icons. The choice depends on the activity's zone file
 * count and the given file list.
 */
package com.belvaren.ui;

import java.util.ArrayList;

import com.belvaren.AppConstants;

class HomeDrawableStateUpdater implements Runnable {
    final HomeActivity activity;
    final ArrayList files;

    HomeDrawableStateUpdater(HomeActivity activity, ArrayList files) {
        this.activity = activity;
        this.files = files;
    }

    @Override
    public void run() {
        int zoneCount = activity.countZoneFiles();
        // Any zone file at all selects the new maps icon, and zero selects the plain one.
        if (0 < zoneCount) {
            activity.mapsButton.setCompoundDrawables(null, activity.newMapsIcon, null,
                    null);
        } else {
            activity.mapsButton.setCompoundDrawables(null, activity.mapsIcon, null,
                    null);
        }
        // Example: 5 files and 2 zone files make 5 > 2. Forms then gets the new icon if
        // hasZoneFiles is true, and weather gets it if a listed weather file is present. With 2
        // files and 2 zone files, the else branch restores the plain forms icon.
        if (files.size() > zoneCount) {
            if (activity.hasZoneFiles()) {
                activity.formsButton.setCompoundDrawables(null, activity.newFormsIcon, null,
                        null);
            }
            // contains compares with equals against these constants. weatherButton is only ever
            // switched to its new icon here, never back.
            if (files.contains(AppConstants.NOAA_FORECAST_ZONES_FILE)
                    || files.contains(AppConstants.NDBC_NWS_WEATHER_FILE)
                    || files.contains(AppConstants.CANADA_FORECAST_ZONES_FILE)) {
                activity.weatherButton.setCompoundDrawables(null, activity.newWeatherIcon,
                        null, null);
            }
        } else {
            activity.formsButton.setCompoundDrawables(null, activity.formsIcon, null,
                    null);
        }
    }
}
