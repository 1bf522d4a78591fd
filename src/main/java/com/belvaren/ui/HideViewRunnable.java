/*
 * Hides the date-time warning container on the home screen when run; GONE also removes it from the
 * layout.
 */
package com.belvaren.ui;

import android.view.View;

class HideViewRunnable implements Runnable {
    final HomeActivity activity;

    HideViewRunnable(HomeActivity homeActivity) {
        this.activity = homeActivity;
    }

    @Override
    public void run() {
        this.activity.dateTimeWarningContainer.setVisibility(View.GONE);
    }
}
