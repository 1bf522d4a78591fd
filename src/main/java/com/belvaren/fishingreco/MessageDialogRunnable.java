/*
 * When run, builds a message dialog from a title, body and flag captured at construction and shows
 * it through the activity's support fragment manager.
 */
package com.belvaren.fishingreco;

import com.belvaren.ui.fragment.MessageDialogFragment;
import com.belvaren.util.DialogUtils;

class MessageDialogRunnable implements Runnable {
    final FishRecommendationsActivity activity;
    final String title;
    final String body;
    final boolean enabled;

    MessageDialogRunnable(FishRecommendationsActivity activity, String title, String body, boolean enabled) {
        this.activity = activity;
        this.title = title;
        this.body = body;
        this.enabled = enabled;
    }

    @Override
    public void run() {
        MessageDialogFragment messageDialog = MessageDialogFragment.newInstance(title, body, enabled);
        // The fixed tag plainTextFishRecDialog names this dialog in the fragment manager;
        // DialogUtils decides how it is shown.
        DialogUtils.showDialog(activity.getSupportFragmentManager(), messageDialog, "plainTextFishRecDialog");
    }
}
