package com.belvaren.ui;

/**
 * To be run on UI thread
 */
class MessageIconResetRunnable implements Runnable {

    final HomeActivity activity;


    MessageIconResetRunnable(HomeActivity activity){
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.updateMessageAnimation();
    }
}
