/*
 * Runnable that posts a fresh FormsActivity.SubmissionEvent on the default EventBus each time it
 * runs, for whatever subscribers are registered.
 */
package com.belvaren.ui;

import org.greenrobot.eventbus.EventBus;

class FormsPostRunnable implements Runnable {
    final FormsActivity activity;

    FormsPostRunnable(FormsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        EventBus.getDefault().post(new FormsActivity.SubmissionEvent());
    }
}
