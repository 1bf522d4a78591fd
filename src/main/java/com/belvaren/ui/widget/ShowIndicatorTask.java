/*
 * Runnable that clears the AVLoading view's pending-show flag and, unless the view has been
 * dismissed meanwhile, records the current time as its start time and makes it visible.
 */
package com.belvaren.ui.widget;

import android.view.View;

class ShowIndicatorTask implements Runnable {

    final AVLoading indicator;

    ShowIndicatorTask(AVLoading indicatorView) {
        indicator = indicatorView;
    }

    @Override
    public void run() {
        indicator.postedShow = false;
        if (!indicator.dismissed) {
            indicator.startTime = System.currentTimeMillis();
            indicator.setVisibility(View.VISIBLE);
        }
    }
}
