/*
 * Click listener whose only action on any click is writing a fixed debug log line under the
 * typhoon fragment's tag.
 */
package com.belvaren.marlinweather.typhoon;

import android.view.View;

import com.belvaren.log.AppLogger;

class PointTwoClickListener implements View.OnClickListener {
    final TyphoonFragment fragment;

    PointTwoClickListener(TyphoonFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        AppLogger.debug(TyphoonFragment.TAG, "point Two Clicked");
    }
}
