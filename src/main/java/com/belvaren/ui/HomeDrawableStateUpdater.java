package com.belvaren.ui;

import java.util.ArrayList;

/**
 * files holds names, compared as strings against fixed weather file names.
 */
class HomeDrawableStateUpdater implements Runnable {
    final HomeActivity activity;
    final ArrayList files;

    HomeDrawableStateUpdater(HomeActivity activity, ArrayList files) {
        this.activity = activity;
        this.files = files;
    }

    @Override
    public void run() {
        // Any zone file gets the count icon; zero zone files get the empty icon.
        int zoneCount = activity.countZoneFiles();
        if (0 < zoneCount) {
            activity.zoneCountIcon.setCompoundDrawables(null, activity.zoneCountDrawable, null,
                    null);
        } else {
            activity.zoneCountIcon.setCompoundDrawables(null, activity.zoneEmptyDrawable, null,
                    null);
        }
        // More entries than zone files, e.g. 5 against 2, means other files exist. Otherwise the
        // zone file icon shows missing.
        if (files.size() > zoneCount) {
            if (activity.hasZoneFiles()) {
                activity.zoneFileIcon.setCompoundDrawables(null, activity.zoneFileDrawable, null,
                        null);
            }
            // Any one of the three weather files is enough for the weather icon. It is never reset
            // in this method.
            if (files.contains("Weather_NOAA_ForecastZones.csv")
                    || files.contains("Weather_NDBC_NWS.csv")
                    || files.contains("Weather_Canada_ForecastZones.csv")) {
                activity.weatherFileIcon.setCompoundDrawables(null, activity.weatherFileDrawable,
                        null, null);
            }
        } else {
            activity.zoneFileIcon.setCompoundDrawables(null, activity.zoneMissingDrawable, null,
                    null);
        }
    }
}
