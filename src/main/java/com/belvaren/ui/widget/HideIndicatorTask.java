/*
 * Runnable that clears the AVLoading view's pending-hide flag, resets its start time to -1 and
 * sets the view to GONE.
 */
package com.belvaren.ui.widget;

import android.view.View;

class HideIndicatorTask implements Runnable {

    final AVLoading indicator;

    HideIndicatorTask(AVLoading indicatorView) {
        indicator = indicatorView;
    }

    @Override
    public void run() {
        indicator.postedHide = false;
        indicator.startTime = -1;
        indicator.setVisibility(View.GONE);
    }
}
