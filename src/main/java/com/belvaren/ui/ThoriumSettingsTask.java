/*
 * Runs on the UI thread and passes the stored index to the activity's showPdrFrequency, which does
 * all the display work.
 */
package com.belvaren.ui;

/**
 * To be run on UI thread
 */
class ThoriumSettingsTask implements Runnable {

    final ThoriumXSynchronizationSettingsActivity activity;
    final int index;


    ThoriumSettingsTask(ThoriumXSynchronizationSettingsActivity activity, int index){
        this.activity = activity;
        this.index = index;
    }


    @Override
    public void run() {
        activity.showPdrFrequency(index);
    }
}
