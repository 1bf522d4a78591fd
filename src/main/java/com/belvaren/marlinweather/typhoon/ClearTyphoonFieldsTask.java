/*
 * Runnable that resets the typhoon fragment's six position, speed, course, date and time text
 * views to one shared not-available string resource when it runs.
 */
package com.belvaren.marlinweather.typhoon;

import com.belvaren_marlin.R;

class ClearTyphoonFieldsTask implements Runnable {
    final TyphoonFragment fragment;

    ClearTyphoonFieldsTask(TyphoonFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // Each view is read from the fragment at run time, so the fragment's view fields must be
        // assigned before this runs.
        fragment.homeLat.setText(fragment.getString(R.string.not_available_long));
        fragment.homeLong.setText(fragment.getString(R.string.not_available_long));
        fragment.homeSog.setText(fragment.getString(R.string.not_available_long));
        fragment.homeCog.setText(fragment.getString(R.string.not_available_long));
        fragment.homeGpsDate.setText(fragment.getString(R.string.not_available_long));
        fragment.homeGpsTime.setText(fragment.getString(R.string.not_available_long));
    }
}
