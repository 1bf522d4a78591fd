package com.belvaren.ui;

/**
 * Puts newEmailIcon in the top slot of emailButton. The drawable's bounds must already be set.
 */
class RightDrawableRunnable implements Runnable {
    final HomeActivity activity;

    RightDrawableRunnable(HomeActivity homeActivity) {
        this.activity = homeActivity;
    }

    @Override
    public void run() {
        this.activity.emailButton.setCompoundDrawables(null, this.activity.newEmailIcon, null, null);
    }
}
