/*
 * When run, shows a no-response message through the timeout task's outer activity, with a null
 * title and the dialog flag set to true.
 */
package com.belvaren.fishingreco;

import com.belvaren_marlin.R;

class TimeoutDialogRunnable implements Runnable {
    final FishRecommendationsActivity.ResponseTimeoutTask outer;

    TimeoutDialogRunnable(FishRecommendationsActivity.ResponseTimeoutTask outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.outer.showMessageDialog(
                null,
                outer.outer.getResources().getString(R.string.fish_rec_msg_no_response_from_ipc),
                true);
    }
}
