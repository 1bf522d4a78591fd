/*
 * On click, asks HomeActivity to refresh its connection UI. The clicked view is ignored.
 */
package com.belvaren.ui;

import android.view.View;

class DateTimeWarningDismissListener implements View.OnClickListener {
    final HomeActivity activity;

    DateTimeWarningDismissListener(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.refreshConnectionUi();
    }
}
